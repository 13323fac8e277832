-- Stand-in for the risk-management system's database (Oracle) of environment 1, read by
-- RmsMatcher through RmsTradeLoader: the rows of the tables of rms-schema.sql. Run after it by H2
-- in MODE=Oracle through INIT=RUNSCRIPT on every connection, so it MERGEs its rows.
-- Source ids are the position-manager ids of abfx1.sql (FXP1...); trade 25873 has no
-- position-manager row, so its source id is the default FXP2 + 9-digit id.

-- ABFX 25865: one spot row, the same in both environments.
MERGE INTO TRADE VALUES (700001, 9001, 'FXP1000025865', 'LDNFXSPOT', 'FXCASH', 'CL0000001', 'LDN', 'CLIENT ONE LTD',
    DATE '2007-08-01', 136.50, 'USD', 'LDN', 1000000, 'EUR', 'LDN', 'Y');
MERGE INTO FXCASH VALUES (700001, 'EUR', 'USD', 1000000, DATE '2007-08-03', NULL);

-- ABFX 25867: a swap and its internal leg; environment 2 books the swap in another book and with
-- another far notional.
MERGE INTO TRADE VALUES (700002, 9002, 'FXP1000025867-N', 'LDNFXFWD', 'FXSWAP', 'CL0000002', 'LDN', 'CLIENT TWO PLC',
    DATE '2007-08-01', 260.00, 'USD', 'LDN', 1000000, 'EUR', 'LDN', 'Y');
MERGE INTO FXSWAP VALUES (700002, 'EUR', 'USD', 1000000, DATE '2007-08-03', 1000000, DATE '2007-09-03');
MERGE INTO TRADE VALUES (700003, 9002, 'FXP1000025867-I', 'LDNFXINT', 'INTERNAL', 'LDNFXFWD', 'LDN', 'INTERNAL',
    DATE '2007-08-01', 0, 'USD', 'LDN', 0, 'EUR', 'LDN', 'N');

-- ABFX 25873 (no position-manager row): environment 2 has another trade date and no markup.
MERGE INTO TRADE VALUES (700004, 9003, 'FXP2000025873', 'LDNFXSPOT', 'FXCASH', 'CL0000003', 'LDN', 'CLIENT THREE AG',
    DATE '2007-08-01', 25.00, 'USD', 'LDN', 250000, 'GBP', 'LDN', 'Y');
MERGE INTO FXCASH VALUES (700004, 'GBP', 'USD', 250000, DATE '2007-08-03', 'WMR 16:00');

-- ABFX 25877: two rows here, one in environment 2 (count mismatch).
MERGE INTO TRADE VALUES (700005, 9004, 'FXP1000025877-1', 'TKYFXSPOT', 'FXCASH', 'CL0000001', 'TKY', 'CLIENT ONE LTD',
    DATE '2007-08-01', 5000, 'JPY', 'TKY', 3000000, 'USD', 'TKY', 'Y');
MERGE INTO FXCASH VALUES (700005, 'USD', 'JPY', 3000000, DATE '2007-08-03', NULL);
MERGE INTO TRADE VALUES (700006, 9004, 'FXP1000025877-2', 'TKYFXSPOT', 'FXCASH', 'CL0000001', 'TKY', 'CLIENT ONE LTD',
    DATE '2007-08-01', 0, 'JPY', 'TKY', 1000000, 'USD', 'TKY', 'Y');
MERGE INTO FXCASH VALUES (700006, 'USD', 'JPY', 1000000, DATE '2007-08-03', NULL);
