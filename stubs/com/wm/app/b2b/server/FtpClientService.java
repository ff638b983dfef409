/* Stand-in for the host server's built-in service pub.client:ftp: written from this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * pub.client:ftp puts one file on an FTP server with Apache Commons Net, over explicit TLS
 * (FTPSClient, data channel protected) when "secure" is "true". Inputs: serverhost, serverport
 * (21 when empty), username and password (anonymous when no user), dirpath (changed to when
 * given), command (put, the only one callers pass), transfertype (passive, else active),
 * transfermode (binary, else ASCII), content (bytes or stream), remotefile. Output: status, the
 * server's reply to the transfer. A connection, login, directory or transfer that fails throws.
 */
public class FtpClientService {

    static void register() {
        Service.register("pub.client:ftp", FtpClientService::ftp);
    }

    static IData ftp(IData p) throws Exception {
        String command = ValuesEmulator.getString(p, "command");
        if (!"put".equals(command)) throw new ServiceException("pub.client:ftp: command " + command + " is not supported");
        boolean secure = "true".equals(ValuesEmulator.getString(p, "secure"));
        FTPClient c = secure ? new FTPSClient() : new FTPClient();
        String port = ValuesEmulator.getString(p, "serverport");
        c.connect(ValuesEmulator.getString(p, "serverhost"), port == null || port.isEmpty() ? 21 : Integer.parseInt(port));
        try {
            check(c, FTPReply.isPositiveCompletion(c.getReplyCode()));
            String user = ValuesEmulator.getString(p, "username");
            String pass = ValuesEmulator.getString(p, "password");
            check(c, c.login(user == null ? "anonymous" : user, user == null ? "anonymous" : pass == null ? "" : pass));
            if (secure) {
                ((FTPSClient) c).execPBSZ(0);
                ((FTPSClient) c).execPROT("P");
            }
            if ("passive".equals(ValuesEmulator.getString(p, "transfertype"))) c.enterLocalPassiveMode();
            check(c, c.setFileType("binary".equals(ValuesEmulator.getString(p, "transfermode")) ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
            String dir = ValuesEmulator.getString(p, "dirpath");
            if (dir != null && !dir.isEmpty()) check(c, c.changeWorkingDirectory(dir));
            Object content = ValuesEmulator.get(p, "content");
            try (InputStream in = content instanceof InputStream ? (InputStream) content
                    : new ByteArrayInputStream(content == null ? new byte[0] : (byte[]) content)) {
                check(c, c.storeFile(ValuesEmulator.getString(p, "remotefile"), in));
            }
            String status = c.getReplyString().trim();
            c.logout();
            return IDataFactory.create(new Object[][] {{"status", status}});
        } finally {
            c.disconnect();
        }
    }

    /** Throws with the server's last reply unless ok. */
    private static void check(FTPClient c, boolean ok) throws ServiceException {
        if (!ok) throw new ServiceException("pub.client:ftp: " + c.getReplyString().trim());
    }
}
