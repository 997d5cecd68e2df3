/*
 * Lets outside code set Admin4JConfiguration's file-explorer base directory name.
 */
package net.admin4j.config;

public class HackedAdmin4JConfiguration {

    public static void updateBaseDir(String dir) {
        Admin4JConfiguration.setFileExplorerBaseDirName(dir);
    }

}
