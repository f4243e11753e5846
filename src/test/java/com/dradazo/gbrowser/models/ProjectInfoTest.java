package com.dradazo.gbrowser.models;

import static org.junit.Assert.assertEquals;

import com.dradazo.gbrowser.Utils.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectInfoTest {

    private static String compose(int port, String url) throws Exception {
        return JsonUtil.convertProjectInfo("{\"port\":" + port + "}").composeUrlWithDefaultPort(url);
    }

    /**
     * Port 80 gives http with no port, and 443 gives https with no port. Other ports give http
     * with that port; port 1 leaves the URL as it was.
     */
    @Test
    public void composeUrlWithDefaultPortRewritesForThePort() throws Exception {
        assertEquals("http://site.example", compose(80, "https://site.example:8443"));
        assertEquals("https://site.example", compose(443, "http://site.example"));
        assertEquals("http://site.example:8080", compose(8080, "https://site.example:9090"));
        assertEquals("http://site.example:8080/path", compose(8080, "https://site.example/path"));
        assertEquals("https://site.example:9090", compose(1, "https://site.example:9090"));
    }
}
