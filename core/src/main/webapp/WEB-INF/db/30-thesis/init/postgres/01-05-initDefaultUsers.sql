-- The users of the first start, made while SEC_USER is empty (DefaultDataInitializer, through the deployers' script
-- runner; each statement ends with a caret), before the first start's default init (DocflowDeployer.initDefault), which
-- logs in as admin: the group "Company", the group "Restricted access" (the id ThesisConstants and the AD sync's default
-- group, thesis.ADSynchronization.defaultGroup, name), the role "Administrators", the user admin (password admin, stored as its MD5
-- hash, the hash of users without an encryption method), the portal's user anonymous (no password can match) and system.

insert into SEC_GROUP (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, NAME)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'Company'
where not exists (select 1 from SEC_GROUP where NAME = 'Company' and DELETE_TS is null)^

insert into SEC_GROUP (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, NAME)
select '8e6306e2-9e10-414a-b437-24c91ffef804', 10, current_timestamp, 'admin', 1, 'Restricted access'
where not exists (select 1 from SEC_GROUP where ID = '8e6306e2-9e10-414a-b437-24c91ffef804')^

insert into SEC_ROLE (ID, TYPE, ROLE_TYPE, CREATE_TS, CREATED_BY, VERSION, NAME, LOC_NAME, DEFAULT_ROLE)
select gen_random_uuid(), 10, 10, current_timestamp, 'admin', 1, 'Administrators', 'Administrators', false
where not exists (select 1 from SEC_ROLE where NAME = 'Administrators' and DELETE_TS is null)^

insert into SEC_USER (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, LOGIN, LOGIN_LOWER_CASE, PASSWORD, NAME, GROUP_ID, ACTIVE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'admin', 'admin', md5('admin'), 'Administrator',
       (select ID from SEC_GROUP where NAME = 'Company' and DELETE_TS is null), true
where not exists (select 1 from SEC_USER where LOGIN_LOWER_CASE = 'admin' and DELETE_TS is null)^

insert into SEC_USER (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, LOGIN, LOGIN_LOWER_CASE, PASSWORD, NAME, GROUP_ID, ACTIVE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'anonymous', 'anonymous', md5(gen_random_uuid()::text), 'Anonymous',
       (select ID from SEC_GROUP where NAME = 'Company' and DELETE_TS is null), true
where not exists (select 1 from SEC_USER where LOGIN_LOWER_CASE = 'anonymous' and DELETE_TS is null)^

-- the user "system", under which the portal looks up the session a desktop-assistant request names (trusted client only)
insert into SEC_USER (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, LOGIN, LOGIN_LOWER_CASE, PASSWORD, NAME, GROUP_ID, ACTIVE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'system', 'system', md5(gen_random_uuid()::text), 'System',
       (select ID from SEC_GROUP where NAME = 'Company' and DELETE_TS is null), true
where not exists (select 1 from SEC_USER where LOGIN_LOWER_CASE = 'system' and DELETE_TS is null)^

-- admin is an administrator
insert into SEC_USER_ROLE (ID, CREATE_TS, CREATED_BY, VERSION, USER_ID, ROLE_ID)
select gen_random_uuid(), current_timestamp, 'admin', 1, u.ID, r.ID
from SEC_USER u, SEC_ROLE r
where u.LOGIN_LOWER_CASE = 'admin' and u.DELETE_TS is null
  and r.NAME = 'Administrators' and r.DELETE_TS is null
  and not exists (select 1 from SEC_USER_ROLE ur where ur.USER_ID = u.ID and ur.ROLE_ID = r.ID and ur.DELETE_TS is null)^
