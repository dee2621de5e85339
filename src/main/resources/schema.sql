-- Tables of db_ehealthmonitor, columns in the order in which LoadData.insertDocument binds them.
CREATE DATABASE IF NOT EXISTS db_ehealthmonitor;
USE db_ehealthmonitor;

CREATE TABLE IF NOT EXISTS documents (
    id_document INT PRIMARY KEY,
    url TEXT,
    ontology VARCHAR(255),
    category TEXT,
    title TEXT,
    param1 TEXT,
    param2 TEXT,
    agentFlag VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS terms (
    id_term INT PRIMARY KEY,
    term VARCHAR(255),
    ontology VARCHAR(255),
    df INT,
    code_term VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS occurrence (
    id INT PRIMARY KEY,
    id_term INT,
    id_document INT,
    ontology VARCHAR(255),
    tf INT,
    weight DOUBLE
);
