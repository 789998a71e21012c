CREATE TABLE IF NOT EXISTS calclog (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    logged_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    level VARCHAR(16) NOT NULL,
    calculation VARCHAR(255),
    molecule TEXT,
    message TEXT,
    command_line TEXT
)
