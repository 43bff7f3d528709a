-- Stand-in for the framework's database creation script (cuba core tier), written from the project's callers; not the
-- maker's code. The entities' tables are made by EclipseLink; this makes the tables that no entity maps: the changelog
-- of the database scripts run (GroovyDbInitializerImpl reads and writes it). Run by spring.xml at every start.
create table if not exists SYS_DB_CHANGELOG (
    SCRIPT_NAME varchar(300) not null primary key,
    CREATE_TS timestamp default current_timestamp,
    IS_INIT integer default 0
);
