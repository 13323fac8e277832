-- Stand-in for the risk-management system's database (Oracle) of environment 2, read by
-- RmsMatcher through RmsTradeLoader: the rows of the tables of rms-schema.sql. Run after it by H2
-- in MODE=Oracle through INIT=RUNSCRIPT on every connection, so it MERGEs its rows.
-- Holds the partners (id + 1) of RmsMatcher's trades: source ids are the position-manager ids
-- of abfx2.sql (FXP1...); trade 25874 has no position-manager row (default FXP2 + 9-digit id).

-- ABFX 25866: the same as 25865 in environment 1.
MERGE INTO TRADE VALUES (800001, 9101, 'FXP1000025866', 'LDNFXSPOT', 'FXCASH', 'CL0000001', 'LDN', 'CLIENT ONE LTD',
    DATE '2007-08-01', 136.50, 'USD', 'LDN', 1000000, 'EUR', 'LDN', 'Y');
MERGE INTO FXCASH VALUES (800001, 'EUR', 'USD', 1000000, DATE '2007-08-03', NULL);

-- ABFX 25868: other book and far notional than 25867; the internal leg is the same.
MERGE INTO TRADE VALUES (800002, 9102, 'FXP1000025868-N', 'LDNFXFWD2', 'FXSWAP', 'CL0000002', 'LDN', 'CLIENT TWO PLC',
    DATE '2007-08-01', 260.00, 'USD', 'LDN', 1000000, 'EUR', 'LDN', 'Y');
MERGE INTO FXSWAP VALUES (800002, 'EUR', 'USD', 1000000, DATE '2007-08-03', 1000500, DATE '2007-09-03');
MERGE INTO TRADE VALUES (800003, 9102, 'FXP1000025868-I', 'LDNFXINT', 'INTERNAL', 'LDNFXFWD', 'LDN', 'INTERNAL',
    DATE '2007-08-01', 0, 'USD', 'LDN', 0, 'EUR', 'LDN', 'N');

-- ABFX 25874 (no position-manager row): other trade date and no markup than 25873.
MERGE INTO TRADE VALUES (800004, 9103, 'FXP2000025874', 'LDNFXSPOT', 'FXCASH', 'CL0000003', 'LDN', 'CLIENT THREE AG',
    DATE '2007-08-02', NULL, 'USD', 'LDN', 250000, 'GBP', 'LDN', 'Y');
MERGE INTO FXCASH VALUES (800004, 'GBP', 'USD', 250000, DATE '2007-08-03', 'WMR 16:00');

-- ABFX 25878: one row where 25877 has two (count mismatch).
MERGE INTO TRADE VALUES (800005, 9104, 'FXP1000025878-1', 'TKYFXSPOT', 'FXCASH', 'CL0000001', 'TKY', 'CLIENT ONE LTD',
    DATE '2007-08-01', 5000, 'JPY', 'TKY', 3000000, 'USD', 'TKY', 'Y');
MERGE INTO FXCASH VALUES (800005, 'USD', 'JPY', 3000000, DATE '2007-08-03', NULL);
