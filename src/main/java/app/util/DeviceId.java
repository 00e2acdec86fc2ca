/*
 * Supplies a per-installation identifier. The first call writes a random value to a file in the
 * app's files directory, later calls read that file, and the result is cached in a static field
 * for the life of the process.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import log.Logger;

public class DeviceId {
    /**
     * 记录缓存的手机ID号。
     */
    public static String cachedId = null;

    /**
     * 记录手机ID号的文件。
     */
    private final static String INSTALLATION = "INSTALLATION";

    /**
     * 获取手机安装ID号。
     */
    public synchronized static String getInstallationId(Context context) {

        // The method is synchronized on the class, so two first calls cannot both create and write
        // the file.
        if (cachedId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeNewId(installation);
                }
                cachedId = readId(installation);
            } catch (Exception e) {
                // Any I/O failure surfaces as an unchecked exception instead of a null id.
                throw new RuntimeException(e);
            }
        }

        Logger.info("id is " +cachedId);
        return cachedId;
    }

    /**
     * 读取手机安装的时候创建的ID号
     */
    public static String readId(File installationFile) throws IOException {
        RandomAccessFile file = new RandomAccessFile(installationFile, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        return new String(bytes);
    }

    /**
     * 将生成的手机ID号记录在文件中
     */
    public static void writeNewId(File installationFile) throws IOException {
        FileOutputStream out = new FileOutputStream(installationFile);
        // 使用手机安装时，生成的UUID号作为手机的ID号
        String id = UUID.randomUUID().toString();
        // A UUID string has 36 characters, so 18 are kept: the first three groups and the two
        // hyphens between them.
        id = id.substring(0,id.length()/2);

        Logger.info("writeInstallationFile id is " +id);
        out.write(id.getBytes());
        out.close();
    }

}
