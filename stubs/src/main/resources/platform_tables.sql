-- Stand-in: the platform's tables and the cas app's tables that the fr upgrade services use,
-- with only the columns that their SQL names.
create table if not exists t_bas_sysparameter (
    fid varchar(36) not null primary key,
    fdata clob
);

-- the apps installed, looked up by number (AppMetadataCache)
create table if not exists t_stub_app (
    fid varchar(36) not null primary key,
    fnumber varchar(50) not null
);

-- which role holds which permission item on which app's entity (PermissionUpgradeServiceImpl)
create table if not exists t_stub_rolepermitem (
    froleid varchar(36) not null,
    fappid varchar(36) not null,
    fentityid varchar(80) not null,
    fpermitemid varchar(80) not null
);

-- the ids that DB.genLongIds hands out
create sequence if not exists t_stub_longid start with 1000000;

create table if not exists t_cas_agentpaybill (
    fid bigint not null primary key,
    fsourcebillnumber varchar(80)
);

create table if not exists t_cas_agentpaybillentry (
    fentryid bigint not null primary key,
    fid bigint not null,
    fsourceentryid bigint default 0,
    fplainamount decimal(23, 10) default 0
);

create table if not exists t_cas_agentpaybillentry_e (
    fentryid bigint not null primary key,
    frefundbillid bigint
);

create table if not exists t_cas_paymentbill (
    fid bigint not null primary key,
    fsourcebillid bigint default 0
);

create table if not exists t_cas_paymentbillentry (
    fentryid bigint not null primary key,
    fid bigint not null,
    fsourcebillentryid bigint default 0,
    factamount decimal(23, 10) default 0
);

create table if not exists t_cas_paymentbill_e (
    fid bigint not null primary key,
    frefundbillid bigint
);
