/*
 * Holds a local account row and hashes passwords with SHA-256.
 */
package selderia.notes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** 本地账户（Db user 表） */
public class User {
    public long id;
    public String account = "";
    public String password = "";
    public String nickname = "";

    /** 密码只存 / 只传 SHA-256（小写十六进制） */
    public static String sha256(String s) {
        try {
            // The UTF-8 bytes are hashed. Each of the 32 digest bytes becomes two lowercase hex
            // digits, giving a 64-character string.
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
