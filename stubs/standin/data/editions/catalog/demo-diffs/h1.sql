-- richie-sqlite-diff-merged: {"previous_issues_hash": "h1", "issues_hash": "h2"}
INSERT INTO issues (uuid, published_at, name, description, product_name, org_tag, product_tag, is_available_free, master_cover, metadata_version, package_version) VALUES ('44444444-4444-4444-8444-444444444444', '2024-03-03T06:00:00+02:00', 'Demo Daily 3 March', 'Third of March', 'Demo Daily', 'demo', 'demo', 0, '{"url": "{base}editions/covers/44444444-4444-4444-8444-444444444444.png", "width": 600, "height": 800}', 1, 1);
DELETE FROM issues WHERE uuid = '11111111-1111-4111-8111-111111111111';
UPDATE meta SET value = 'h2' WHERE key = 'issues_hash';
INSERT OR REPLACE INTO meta (key, value) VALUES ('previous_issues_hash', 'h1');
