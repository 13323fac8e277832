-- Stand-in for the ABFX (FXplus) trades database (Oracle) of environment 2, of which RmsMatcher
-- reads only TRADES.TRADE_ID and POSITION_MANAGER_TRADE_ID. Trade 25874 has no row, so RmsMatcher
-- falls back to the default position-manager id FXP2 + 9-digit id. Run by H2 in MODE=Oracle
-- through INIT=RUNSCRIPT on every connection, so it only creates what is missing and MERGEs its rows.

CREATE TABLE IF NOT EXISTS TRADES (
    TRADE_ID                  NUMBER(12) PRIMARY KEY,
    POSITION_MANAGER_TRADE_ID VARCHAR2(20)
);

MERGE INTO TRADES VALUES (25866, 'FXP1000025866');
MERGE INTO TRADES VALUES (25868, 'FXP1000025868');
MERGE INTO TRADES VALUES (25878, 'FXP1000025878');
