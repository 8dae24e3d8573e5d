DELETE FROM view_users WHERE user_id = 'viewer';
INSERT INTO view_users (user_id, api_token, role_id, role_name) VALUES ('viewer', 'viewer-token', 8, 'viewer');
DELETE FROM smart_api_permissions WHERE role_id = 8;
INSERT INTO smart_api_permissions (role_id, resource_id, OPERATION_GET, OPERATION_POST)
  SELECT 8, id, 1, 0 FROM smart_api_resources WHERE resource_name = 'orders';
