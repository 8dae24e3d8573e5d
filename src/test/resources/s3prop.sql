DELETE FROM smart_api_file_prop;
INSERT INTO smart_api_file_prop VALUES ('AmazonS3', 'S3RVER', 'S3RVER', 'https://127.0.0.1:4568/servquick', 'us-east-1', 'servquick', 1);
