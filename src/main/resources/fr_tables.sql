-- The fr app's tables, with the columns that the upgrade services read and write.
create table if not exists t_fr_glrrecbill (
    fid bigint not null primary key,
    fdept varchar(50),
    fuserdept bigint default 0
);

create table if not exists t_fr_manutalbill (
    fid bigint not null primary key
);

create table if not exists t_fr_glrpaybill (
    fid bigint not null primary key,
    fbillno varchar(80),
    fbillstatus varchar(1) default ' ',
    frefundornote varchar(1) default '0'
);

create table if not exists t_fr_glrrectallyentry (
    fentryid bigint not null primary key,
    fid bigint not null,
    ftbiztypedetail varchar(50)
);

create table if not exists t_fr_manual_tplgroup (
    fid bigint not null primary key,
    fnumber varchar(80),
    fname varchar(200),
    flongnumber varchar(500),
    fparentid bigint
);

create table if not exists t_fr_glrpayplan (
    fentryid bigint not null primary key,
    fid bigint not null,
    fplanbillstatus varchar(1) default ' ',
    fpayamount decimal(23, 10) default 0,
    flockedamt decimal(23, 10) default 0,
    funlockamt decimal(23, 10) default 0,
    fsettledamt decimal(23, 10) default 0,
    funsettleamt decimal(23, 10) default 0,
    frenote varchar(1) default '0',
    frefund varchar(1) default '0',
    frenoteamt decimal(23, 10) default 0,
    frefundamt decimal(23, 10) default 0
);

create table if not exists t_fr_glrpayplanwriteback (
    fdetailid bigint not null primary key,
    fentryid bigint default 0,
    ftargetentity varchar(80),
    ftargetid bigint default 0,
    ftargetentryid bigint default 0,
    fwritebacktime timestamp,
    foperate varchar(30),
    famount decimal(23, 10) default 0,
    ftombstone varchar(1) default '0',
    frecid bigint default 0
);

create table if not exists t_fr_receiptchangebill (
    fid bigint not null primary key,
    fpayeetype varchar(80),
    fpayee varchar(200),
    fpayeeaccount varchar(100),
    fpayeebank bigint default 0,
    fpayeeaccountnew varchar(100),
    fpayeebanknew bigint default 0,
    fpayeeid varchar(50),
    fsourcebill bigint default 0
);

create table if not exists t_fr_receiptchangedetail (
    fentryid bigint not null primary key,
    fid bigint not null,
    fseq int default 0,
    fsourcebillno varchar(80),
    fismultipayee varchar(1) default '0',
    fsourceentryseq varchar(50),
    fpayeetype varchar(80),
    fpayee varchar(200),
    fpayeeaccount varchar(100),
    fpayeebank bigint default 0,
    fpayeeaccountnew varchar(100),
    fpayeebanknew bigint default 0,
    fpayeeid varchar(50),
    fsourcebillid varchar(50),
    fsourcebillentryid varchar(50)
);
