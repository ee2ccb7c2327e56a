package com.alderen;

import android.media.SoundPool;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** The device's part under Robolectric: the microphone, the sound pool and the decoder. */
final class Host {
    private Host() {
    }

    /** Notes each sound pool as the task loads its file into it; give it in {@code @Config(shadows = ...)}. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        static volatile Pool last;

        @Implementation
        @Override
        protected int load(String path, int priority) {
            last = this;
            return super.load(path, priority);
        }
    }

    /**
     * Feeds every AudioRecord the given reads in turn, then silence. Before each read, beforeRead
     * gets the number of reads handed so far, so it sees the task's state after the last one.
     */
    static void microphone(List<byte[]> reads, IntConsumer beforeRead) {
        Iterator<byte[]> next = reads.iterator();
        int[] handed = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                beforeRead.accept(handed[0]++);
                byte[] read = next.hasNext() ? next.next() : new byte[size];
                System.arraycopy(read, 0, data, offset, size);
                return size;
            }
        });
    }

    /**
     * Reports the file loaded to the last pool, as the device does; the decoder gives its
     * duration from its data length at 16000 bytes a second, running whilePlaying as it is asked.
     */
    static void loaded(String path, Runnable whilePlaying) {
        int duration = (int) ((new File(path).length() - 44) * 1000 / 16000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (!source.equals(DataSource.toDataSource(path))) {
                return null;
            }
            whilePlaying.run();
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        Pool.last.notifyPathLoaded(path, true);
    }
}
