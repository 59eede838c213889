-- Schema of the artisan database, with example settings: set them to the site's folders and addresses.

CREATE TABLE customers (
    id BIGINT PRIMARY KEY,
    customer_key VARCHAR(255) UNIQUE,
    customer_name VARCHAR(255),
    create_shortcut BOOLEAN,
    password_protect BOOLEAN,
    custom_arguments TEXT,
    application_profile TEXT,
    color_profile TEXT,
    repository_configuration TEXT
);

CREATE TABLE id_gen (
    table_id VARCHAR(255) PRIMARY KEY,
    id BIGINT
);

INSERT INTO id_gen (table_id, id) VALUES ('customers', 0);

CREATE TABLE settings (
    name VARCHAR(255) PRIMARY KEY,
    value VARCHAR(1024)
);

-- base_directory holds each customer's directory and _codebase/; the other three are formats
-- filled with the customer key.
INSERT INTO settings (name, value) VALUES
    ('base_directory', '/srv/artisan'),
    ('htpasswd_path', '/srv/artisan-htpasswd/%s'),
    ('codebase', 'https://example.org/%s/codebase'),
    ('homepage', 'https://example.org/%s/');

CREATE TABLE users (
    name VARCHAR(255) PRIMARY KEY
);
