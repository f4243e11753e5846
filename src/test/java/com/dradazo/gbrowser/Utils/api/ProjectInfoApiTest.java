package com.dradazo.gbrowser.Utils.api;

import static org.junit.Assert.assertEquals;

import com.dradazo.gbrowser.activities.GbrowserTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Extends GbrowserTestBase so that gbrowser.apiUrls is set before ProjectInfoApi loads. */
@RunWith(RobolectricTestRunner.class)
public class ProjectInfoApiTest extends GbrowserTestBase {

    /**
     * Every input is fixed, including the timestamp, so each expected value is constant.
     */
    @Test
    public void tokenPartsAndChecksumForAFixedTime() {
        assertEquals("ImRtcGhwYXBwIg", ProjectInfoApi.base64url(ProjectInfoApi.parseUtf8("dmphpapp")));
        assertEquals("ImR1MTJ1LTAxIg", ProjectInfoApi.base64url(ProjectInfoApi.parseUtf8("du12u-01")));
        assertEquals("IjE3MDAwMDAwMTAi", ProjectInfoApi.base64url(ProjectInfoApi.parseUtf8("1700000010")));
        // This digest starts with a zero, which the checksum keeps.
        assertEquals("09463295bbb6b85be72fb78e087a0906", ProjectInfoApi.getMD5LowerCase(
                "mechanism=dmphpapp&projectname=du12u-01&timestamp=1700000010API_KEY_PLACEHOLDER"));
    }
}
