-- Stand-in for the ABFX (FXplus) trades database (Oracle) of environment 1, of which RmsMatcher
-- reads only TRADES.TRADE_ID and POSITION_MANAGER_TRADE_ID. Trade 25873 has no row, so RmsMatcher
-- falls back to the default position-manager id FXP2 + 9-digit id. Run by H2 in MODE=Oracle
-- through INIT=RUNSCRIPT on every connection, so it only creates what is missing and MERGEs its rows.

CREATE TABLE IF NOT EXISTS TRADES (
    TRADE_ID                  NUMBER(12) PRIMARY KEY,
    POSITION_MANAGER_TRADE_ID VARCHAR2(20)
);

MERGE INTO TRADES VALUES (25865, 'FXP1000025865');
MERGE INTO TRADES VALUES (25867, 'FXP1000025867');
MERGE INTO TRADES VALUES (25877, 'FXP1000025877');
