package com.zendavia.browser.downloader.classes;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.zendavia.browser.downloader.R;
import com.zendavia.browser.downloader.activity.HDMXPlayerPlayer;

import java.util.ArrayList;

import unnamed.LockPrefs;
import unnamed.LockedFolder;
import unnamed.LockedFolderStore;
import unnamed.aaw;
import unnamed.aba;
import unnamed.abd;
import unnamed.adi;
import unnamed.adk;
import unnamed.aeo;
import unnamed.aeq;
import unnamed.agd;
import unnamed.ti;
import unnamed.ue;
import unnamed.wc;

/**
 * Plays the player's saved list in a small window over other apps, from the item ("v_position")
 * and position ("video_duration") the player was at. Expand saves the position in history and
 * reopens the full player on the same item; close stops the service.
 */
public class HDMXPlayerFloatingService extends Service {
    private WindowManager windowManager;
    private View floatingView;
    private ue player;
    private ArrayList<LockedFolder> videoList;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (floatingView != null) {
            removeWindow();
        }
        videoList = new LockPrefs(this).getVideoList();
        floatingView = LayoutInflater.from(this).inflate(R.layout.hdmxplayerfloating_player, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        aeq dataSourceFactory = new aeq(this, agd.a(this, "SongShakes"), new aeo());
        abd[] sources = new abd[videoList.size()];
        for (int i = 0; i < videoList.size(); i++) {
            sources[i] = new aba.a(dataSourceFactory).a(new wc()).a(Uri.parse(videoList.get(i).getUrl()));
        }
        player = ti.a(this, new adk(new adi.a()));
        ((PlayerView) floatingView.findViewById(R.id.floating_player_view)).setPlayer(player);
        player.a(sources.length == 1 ? sources[0] : new aaw(sources), false, false);
        player.a(intent.getIntExtra("v_position", 0), intent.getLongExtra("video_duration", 0));
        player.a(true);

        floatingView.findViewById(R.id.img_floating_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullPlayer();
            }
        });
        floatingView.findViewById(R.id.img_floating_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    private void openFullPlayer() {
        int index = player.r();
        long position = player.t();
        long duration = player.s();
        new LockedFolderStore(this).saveHistory(videoList.get(index).getPath(), position,
                duration > 0 ? (int) (position * 100 / duration) : 0);
        Intent intent = new Intent(this, HDMXPlayerPlayer.class);
        intent.putExtra("FROM", "popUp");
        intent.putExtra("video_position_service", index);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stopSelf();
    }

    private void removeWindow() {
        windowManager.removeView(floatingView);
        player.p();
        floatingView = null;
    }

    @Override
    public void onDestroy() {
        if (floatingView != null) {
            removeWindow();
        }
        super.onDestroy();
    }
}
