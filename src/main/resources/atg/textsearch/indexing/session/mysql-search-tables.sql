-- The search tables on MariaDB: the tokens of each item, with their full-text index, and the
-- items changed since the last baseline.
CREATE TABLE IF NOT EXISTS search_tokens (
  id VARCHAR(40) NOT NULL PRIMARY KEY,
  tokens LONGTEXT,
  FULLTEXT INDEX search_tokens_idx (tokens)
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS search_modified (
  id VARCHAR(40) NOT NULL PRIMARY KEY,
  modified DATETIME NULL
) ENGINE=InnoDB;
