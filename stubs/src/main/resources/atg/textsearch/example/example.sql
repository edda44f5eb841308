-- Example data of the start: the items to index, with a few rows, and their mirror.
CREATE TABLE IF NOT EXISTS example_item (
  id VARCHAR(40) NOT NULL PRIMARY KEY,
  name VARCHAR(254),
  description TEXT,
  modificationTime DATETIME(3) NULL
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS example_item_mirror LIKE example_item;
INSERT IGNORE INTO example_item (id, name, description, modificationTime) VALUES
  ('item1', 'Road bicycle', 'A light road bicycle with carbon wheels', NOW(3)),
  ('item2', 'Mountain bicycle', 'A sturdy mountain bicycle with suspension', NOW(3)),
  ('item3', 'Kettle', 'An electric kettle of stainless steel', NOW(3)),
  ('item4', 'Teapot', 'A porcelain teapot for green tea', NOW(3)),
  ('item5', 'Lantern', 'A camping lantern with a rechargeable battery', NOW(3));
