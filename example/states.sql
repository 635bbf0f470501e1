DROP TABLE IF EXISTS state;
CREATE TABLE state (id integer PRIMARY KEY, name varchar(40) NOT NULL);
INSERT INTO state VALUES (1, 'Aguascalientes'), (2, 'Baja California'), (3, 'Campeche');
