-- Parameter table of MsbdDbParamServiceHelper (keys: MsbdDbParamConst) and its default rows.
CREATE TABLE t_msbd_dbparam (fkey VARCHAR(100) NOT NULL PRIMARY KEY, fvalue VARCHAR(255), fdesc VARCHAR(255));
INSERT INTO t_msbd_dbparam (fkey, fvalue, fdesc) VALUES ('model_field_need_upgrade', 'true', '变更模型字段映射需要升级');
INSERT INTO t_msbd_dbparam (fkey, fvalue, fdesc) VALUES ('audit_bizvalid_same_tx', 'false', '审核与变更生效在同一事务');
