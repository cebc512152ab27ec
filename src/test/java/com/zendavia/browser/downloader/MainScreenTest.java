package com.zendavia.browser.downloader;

import android.support.v7.widget.RecyclerView;

import com.zendavia.browser.downloader.activity.HDMXPlayerMainActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppTest {

    @Test
    public void listsFoldersWithTheirCounts() throws Exception {
        video("Movies", "a.mp4", 60000);
        video("Movies", "b.mp4", 60000);
        video("Clips", "c.mkv", 60000);
        HDMXPlayerMainActivity main = start(HDMXPlayerMainActivity.class, null);
        RecyclerView folders = main.findViewById(R.id.rv_main);
        assertEquals(Arrays.asList("Clips", "Movies"), rowTexts(folders, R.id.tv_row_title));
        assertEquals(Arrays.asList("1", "2"), rowTexts(folders, R.id.tv_row_info));
    }
}
