/*
 * Checks that the shared Ffmpeg instance runs only one command at a time and reports each run to
 * its handler in order. A one-second run is started, a second call made while it is busy must
 * throw ProcessingException, and a failing command follows once the first has settled. All
 * callbacks append to one list, which is compared at the end.
 */
package com.dorvaria.slowmotionvideo.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.dorvaria.slowmotionvideo.Start;
import com.dorvaria.slowmotionvideo.error.ProcessingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FfmpegTest {
    @Test
    public void runsOneCommandAtATimeAndReportsInOrder() throws Exception {
        final Ffmpeg ffmpeg = Ffmpeg.getInstance(RuntimeEnvironment.getApplication());
        // The callback passed to load must not run here; if it does, the test fails.
        ffmpeg.load(() -> fail("the program is there"));
        final List<String> calls = new ArrayList<>();
        final FfmpegResponseHandler handler = new FfmpegResponseHandler() {
            public void onStart() {
                calls.add("start");
            }

            public void onProgress(String message) {
                // Progress can arrive many times per run, so it is recorded once to keep the
                // expected list fixed.
                if (!calls.contains("progress")) {
                    calls.add("progress");
                }
            }

            public void onSuccess(String message) {
                calls.add("success");
            }

            public void onFailure(String message) {
                calls.add("failure");
            }

            public void onFinish() {
                calls.add("finish");
            }
        };
        // Encodes one second of generated silence to a null output, so this run is still going
        // when the next call is made.
        ffmpeg.execute(new String[]{"-f", "lavfi", "-i", "anullsrc", "-t", "1", "-f", "null", "-"}, handler);
        // The rejected call adds nothing to the list, as the expected sequence shows.
        assertThrows(ProcessingException.class, () -> ffmpeg.execute(new String[]{"-version"}, handler));
        Start.settle();
        // An unknown option makes ffmpeg fail. Progress is already recorded, so this run adds only
        // start, failure and finish.
        ffmpeg.execute(new String[]{"-no-such-option"}, handler);
        Start.settle();
        assertEquals(Arrays.asList("start", "progress", "success", "finish", "start", "failure", "finish"), calls);
    }
}
