-- Default data of the document workflow (run by the deployer once; each statement ends with a caret):
-- the group "Company", the role "Administrators", the user admin (password admin, stored as its MD5 hash, the
-- hash of users without an encryption method) and the portal's user anonymous (no password can match).

insert into SEC_GROUP (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, NAME)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'Company'
where not exists (select 1 from SEC_GROUP where NAME = 'Company' and DELETE_TS is null)^

insert into SEC_ROLE (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, NAME, LOC_NAME, DEFAULT_ROLE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'Administrators', 'Administrators', false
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

-- admin takes the role Administrators and the task roles (made by the task management script)
insert into SEC_USER_ROLE (ID, CREATE_TS, CREATED_BY, VERSION, USER_ID, ROLE_ID)
select gen_random_uuid(), current_timestamp, 'admin', 1, u.ID, r.ID
from SEC_USER u, SEC_ROLE r
where u.LOGIN_LOWER_CASE = 'admin' and u.DELETE_TS is null
  and r.NAME in ('Administrators', 'task_initiator', 'task_executor', 'task_controller', 'task_observer') and r.DELETE_TS is null
  and not exists (select 1 from SEC_USER_ROLE ur where ur.USER_ID = u.ID and ur.ROLE_ID = r.ID and ur.DELETE_TS is null)^

-- the default attachment type (isDefault), which a card made from an e-mail of the desktop assistant gives its files
-- (CreateCardFromEmailController)
insert into WF_ATTACHMENTTYPE (ID, CREATE_TS, CREATED_BY, VERSION, NAME, CODE, IS_DEFAULT, IS_SYSTEM)
select gen_random_uuid(), current_timestamp, 'admin', 1, 'Attachment', 'AttachmentType.attachment', true, false
where not exists (select 1 from WF_ATTACHMENTTYPE where IS_DEFAULT = true and DELETE_TS is null)^
