package net.admin4j.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HackedAdmin4JConfigurationTest {

    @Test
    public void updateBaseDirSetsTheFileExplorerBaseDirectory() {
        HackedAdmin4JConfiguration.updateBaseDir("/var/host-home");
        assertEquals("/var/host-home", Admin4JConfiguration.getFileExplorerBaseDirName());
    }
}
