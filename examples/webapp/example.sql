-- The example web application's table (applied by ExampleServer at its start), with a few items.
CREATE TABLE IF NOT EXISTS example_item (
  item_key BIGINT NOT NULL PRIMARY KEY,
  title VARCHAR(200),
  body TEXT,
  category VARCHAR(50),
  price FLOAT,
  rate FLOAT,
  active TINYINT(1),
  created DATETIME,
  attachment VARCHAR(200)
);
INSERT IGNORE INTO example_item VALUES
  (1, 'Garden guide', 'Plants for every season.', 'book', 12.5, 0.25, 1, '2024-03-01 09:30:00', NULL),
  (2, 'Pocket knife', 'Two blades and a file.', 'tool', 1234.5, 0.075, 0, '2024-03-02 14:05:00', NULL),
  (3, 'Bread guide', 'Sourdough from scratch.', 'book', 8, 0.1, 1, '2024-03-03 08:00:00', NULL),
  (4, 'Herb guide', 'Growing herbs indoors.', 'book', 9.75, 0.2, 1, '2024-03-04 10:15:00', NULL),
  (5, 'Honey', 'Wildflower honey.', 'food', 6.25, 0.05, 1, '2024-03-05 16:45:00', NULL)
