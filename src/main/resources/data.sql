INSERT IGNORE INTO msg_manage (id, msg_type, send_type, level, sm_type, code) VALUES
(1, 1, 0, 2, NULL, NULL),
(2, 2, 0, 3, NULL, NULL),
(3, 3, 0, 2, NULL, NULL),
(4, 4, 0, 1, NULL, NULL),
(5, 11, 1, NULL, 1, 'VOICE'),
(6, 12, 1, NULL, 2, NULL),
(7, 13, 1, NULL, 3, NULL),
(8, 14, 1, NULL, 1, 'YZM');
