/*
 * Logs in to FxApi and out again on a background thread, timing each successful connect, until a
 * shutdown hook stops it, then writes average, minimum and maximum login times to a per-user file.
 * main merges command-line arguments into properties loaded from StressConfiguration, builds the
 * single static instance, registers the hook and calls start. run copies every property into the
 * FxApi singleton before looping. stop clears the volatile flag and joins the thread, so the hook
 * waits until the statistics are written.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

import ratesapi.fx.FxApi;

public class FxApiConnectStress
   implements Runnable
{	
	/** Property Key Constants **/
    private static final int URL       = 0;
    private static final int SERVER_ID = 1;
    private static final int USERNAME   = 2; 	    
  	
  	/** Class Variables **/
  	private static FxApiConnectStress test;  	  	
  	private static Log log;
  	
  	/** Instance Variables **/
  	private final long pause_time;
  	private volatile boolean running = true;
	private Properties properties;
	private Thread thread;
	
	public static void main(String[] args) 
	{
		BasicConfigurator.configure();
		log = LogFactory.getLog(FxApiConnectStress.class);
		
		StressConfiguration stressConfiguration = new StressConfiguration(StressConfiguration.DEFAULT_RESOURCE_NAME);
		Properties properties = stressConfiguration.getProperties();
		
		String pause_dur = "0";
		
		if(args.length >= 3)
		{
  			// Add to properties
  			properties.setProperty("realm.url", args[URL]);
  			properties.setProperty("server.id", args[SERVER_ID]);
  			properties.setProperty("user.name", args[USERNAME]);
  			
  			// With exactly three arguments the pause is zero, and arguments after the fourth are
  			// ignored.
  			pause_dur = (args.length == 3) ? "0" : args[3];
  		}
		/* Only override PAUSE value in props */
  		else if(args.length == 1)
  		{
  			// A single argument overrides only the pause; two arguments change nothing and leave
  			// the pause at "0".
  			pause_dur = args[0];
  		}
  		test = new FxApiConnectStress(properties, pause_dur);
  		
  		// Handle Shutdown
		Runnable shutdownHook = new Runnable()
		{
			public void run() 
			{
                FxApiConnectStress.log.info("SHUTDOWN REQUESTED");
                FxApiConnectStress.test.stop();
			}
		};

		Runtime.getRuntime().addShutdownHook(new Thread(shutdownHook, "FxApiConnectStress.ShutdownHandler"));
		
  		// Launch Test
  		test.start();
	}
	
	public FxApiConnectStress(Properties properties, String pause_dur)
	{
		this.properties = properties;
		// A non-numeric pause string throws NumberFormatException here, so main fails before any
		// thread starts.
		this.pause_time = new Long(pause_dur);		
	}
	
	public void run()
	{
		FxApi api = FxApi.getInstance();
		
		for (Map.Entry entry : properties.entrySet())
			api.setProperty((String)entry.getKey(), (String)entry.getValue());
		
		FxApiTestListener sink = new FxApiTestListener();
		
		long totalConnectTime = 0;
		long minConnectTime = 0;
		long maxConnectTime = 0;
		long numberOfSuccessfulLogin = 0;
		
		while(running)
		{
			log.info("Attempting login");
			// Starts negative so that adding the end time yields elapsed milliseconds, e.g. -1000
			// + 1250 = 250.
			long login_time = -System.currentTimeMillis();
				
			int res = api.connect(sink);
				
			if (res == 0)
			{
				login_time += System.currentTimeMillis();
				
				numberOfSuccessfulLogin++;
				totalConnectTime += login_time;
				
				// Zero means no sample yet, so the first successful login sets the minimum.
				minConnectTime = minConnectTime == 0 ? login_time : Math.min(minConnectTime, login_time);
				maxConnectTime = Math.max(maxConnectTime, login_time);
				
				log.info("Successful connect in " + login_time + " milliseconds");
				
				if( pause_time > 0 )
				{
					log.info("Sleep for " + pause_time + "milliseconds");					
					pause(pause_time);
				}

				api.disconnect();
				log.info("Disconnected");
			}
			else
			{
				log.info("Connect failed");
				// A failed connect waits five seconds before the next attempt.
				pause(5000);
			}
		}
		
		// The path is relative to the working directory and named by the user.name property.
		File logFile = new File("../log/reconnect_statistics_" + properties.getProperty("user.name") + ".log");
		try 
		{
			logFile.createNewFile();
			FileWriter writer = new FileWriter(logFile);
			// No successful login means no average to report
			long averageConnectTime = numberOfSuccessfulLogin == 0 ? 0 : totalConnectTime / numberOfSuccessfulLogin;
			writer.write("Average Login time " + (int)averageConnectTime + "\n");
			writer.write("Min Login time " + minConnectTime + "\n");
			writer.write("Max Login time " + maxConnectTime + "\n");
			writer.close();
		} 
		catch (IOException e) 
		{
			log.error("Writing reconnect statistics to file is failed. Error message is:\n", e);
		}
	}
	
	private void pause(long millisecs)
	{
		try
		{
			Thread.sleep(millisecs);
		}
		catch(InterruptedException e) {}
	}
	
	public void start()
	{
		running = true;
		thread = new Thread(this, properties.getProperty("user.name"));
		thread.start();
	}
	
	public void stop()
	{
		running = false;
		try
		{
			// Blocks the caller until run has left its loop and written the statistics file.
			thread.join();
		}
		catch(InterruptedException e) {}
	}
}
