package com.mivorio.dev230101.app214349;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: downloads one URL into the audio cache as Android would, under Robolectric, and
 * prints each local broadcast. mvn -B test -Dtest=Example -Durl=http://127.0.0.1:8000/a.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void download() throws Exception {
        Host.reset();
        List<String> actions = new ArrayList<>();
        for (String name : Host.CACHE_ACTIONS) {
            actions.add(Host.cacheAction(name));
        }
        actions.add(FileDownloader.BROADCAST_DOWNLOADING);
        actions.add(FileDownloader.BROADCAST_PROGRESS);
        actions.add(FileDownloader.BROADCAST_DOWNLOADED);
        actions.add(FileDownloader.BROADCAST_ERROR);
        List<Intent> seen = Host.record(actions.toArray(new String[0]));
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, Host.context(), AudioCacheService.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, System.getProperty("url"));
        Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
        Host.runStartedServices();
        for (Intent intent : seen) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
