/* Stand-in for the host's download-checksum store (the host server is not available): keeps one row per
 * download URL in the host table ChecksumValues (CHECKSUM_ID, DOWNLOAD_URL, and SHA256_CHECKSUM when the
 * table has that column). The SHA-256 is taken of the named file, resolved under server.home when
 * relative; a missing file gives no checksum. */
package com.adventnet.sym.server.util;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.internal.Database;
import com.adventnet.db.internal.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class ChecksumUtil {

    private static final Logger LOGGER = Logger.getLogger(ChecksumUtil.class.getName());
    private static final ChecksumUtil INSTANCE = new ChecksumUtil();

    public static ChecksumUtil getInstance() {
        return INSTANCE;
    }

    /** Adds (checksumId null) or updates the row of the URL; returns the written DataObject. */
    public DataObject addOrUpdateSHA256CheckSumValues(Long checksumId, String downloadURL, String filePath) throws Exception {
        String url = downloadURL == null ? null : downloadURL.replace('\\', '/');
        String sha256 = sha256Of(filePath);
        TableDefinition definition = Database.getTable("ChecksumValues");
        boolean hasChecksumColumn = definition != null && definition.hasColumn("SHA256_CHECKSUM");
        DataObject dataObject = null;
        Row row = null;
        if (checksumId != null) {
            dataObject = SyMUtil.getPersistence().get("ChecksumValues", new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checksumId, QueryConstants.EQUAL));
            row = dataObject.getRow("ChecksumValues");
            if (row != null) {
                row.set("DOWNLOAD_URL", url);
                if (hasChecksumColumn) {
                    row.set("SHA256_CHECKSUM", sha256);
                }
                dataObject.updateRow(row);
            }
        }
        if (row == null) {
            dataObject = new WritableDataObject();
            row = new Row("ChecksumValues");
            if (checksumId != null) {
                row.set("CHECKSUM_ID", checksumId);
            } else if (row.get("CHECKSUM_ID") == null) {
                row.set("CHECKSUM_ID", nextChecksumId());
            }
            row.set("DOWNLOAD_URL", url);
            if (hasChecksumColumn) {
                row.set("SHA256_CHECKSUM", sha256);
            }
            dataObject.addRow(row);
        }
        return SyMUtil.getPersistence().update(dataObject);
    }

    private static String sha256Of(String filePath) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("server.home", "server"), filePath);
        }
        if (!file.isFile()) {
            LOGGER.log(Level.FINE, "No file to checksum at {0}", file);
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not checksum " + file, e);
            return null;
        }
    }

    private static synchronized Long nextChecksumId() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COALESCE(MAX(CHECKSUM_ID), 0) + 1 FROM ChecksumValues");
             ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
