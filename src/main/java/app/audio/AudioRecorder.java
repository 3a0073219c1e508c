/*
 * Captures microphone audio on its own thread and reduces each buffer to a row of averaged sample
 * values for a Handler. On the first run it probes for an encoding, channel layout and rate the
 * device accepts. It then sizes a ring of 16 buffers and level rows, which are shared through
 * static fields. Each filled buffer yields one levels row and a message with what 1 and the slot
 * index as obj. A message with obj -1 signals that capture began, and releaseRecord ends the loop
 * by clearing recording and freeing the record.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

public class AudioRecorder extends Thread {

    public static int sampleRate = 44100;

    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    public static int encoding = AudioFormat.ENCODING_PCM_8BIT;

    /**
     * Holds the last getMinBufferSize result from the probe; the record is later opened with 20 or
     * 30 times this size.
     */
    public static int minBufferSize = 2048;

    public static volatile AudioRecord audioRecord;

    /**
     * Stays true after a successful probe, so later runs skip probing and reuse the chosen
     * settings.
     */
    public static boolean ready = false;

    public static volatile boolean recording = false;

    public static int frameSize = 512;

    /**
     * Only the ring matching the chosen encoding is allocated; the other stays null.
     */
    public static short[][] shortBuffers;

    public static byte[][] byteBuffers;

    public static double[][] levels;

    /**
     * run returns without recording while this is null.
     */
    public static Handler handler;

    @Override
    public void run() {
        if (!ready) {
            releaseRecord();

            // The probe tries 8-bit before 16-bit, mono before stereo and rates in ascending
            // order, so the first accepted combination wins.
            int[] sampleRateS = new int[]{8000, 11025, 16000, 22050, 44100, 48000, 96000};
            int[] channelConfigS = new int[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};
            int[] encodingS = new int[]{AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT};

            boolean found = false;

            searchRate:
            for (int enc : encodingS) {
                for (int ch : channelConfigS) {
                    for (int rte : sampleRateS) {
                        try {
                            // Preset to an error value, so an exception from getMinBufferSize
                            // leaves a result that fails the check below.
                            minBufferSize = AudioRecord.ERROR_BAD_VALUE;
                            minBufferSize = AudioRecord.getMinBufferSize(rte, ch, enc);
                        } catch (Exception ex) {
                        }
                        if (minBufferSize >= 256 && minBufferSize != AudioRecord.ERROR && minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            sampleRate = rte;
                            channelConfig = ch;
                            encoding = enc;
                            found = true;
                            break searchRate;
                        }
                    }
                }
            }

            if (!found) {
                ready = false;
            } else {
                // Half a second of samples, with frames of roughly 600 samples. For example, 44100
                // gives 22050 / (22050 / 600) = 22050 / 36 = 612.
                int bufferLength = sampleRate / 2;
                if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                    byteBuffers = new byte[16][bufferLength];
                } else {
                    shortBuffers = new short[16][bufferLength];
                }
                frameSize = bufferLength / (bufferLength / 600);
                levels = new double[16][];
                ready = true;
            }
        }

        if (!ready) {
            return;
        }

        if (handler == null) {
            return;
        }

        if (audioRecord != null) {
            releaseRecord();
        }

        recording = true;

        int audioSource = MediaRecorder.AudioSource.MIC;
        // For example, a 1024-byte minimum gives a 30720-byte buffer and a 2048-byte minimum gives
        // 40960.
        audioRecord = new AudioRecord(
                audioSource,
                sampleRate,
                channelConfig,
                encoding,
                minBufferSize < 1500 ? minBufferSize * 30 : minBufferSize * 20);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            recording = false;
            return;
        }

        int bufferLen = 0;

        int k = 0;
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            recording = false;
            return;
        }

        if (handler != null) {
            Message msg = handler.obtainMessage(1, -1);
            handler.sendMessage(msg);
        }

        long sum = 0;
        int count = 0;
        int j = 0;
        int remaining = 0;

        while (recording) {  // main cicle
            // Local copy, so a concurrent releaseRecord nulling the field cannot break the read
            // call.
            AudioRecord record = audioRecord;
            if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                bufferLen = 0;
                if (record != null) {
                    bufferLen = record.read(byteBuffers[k], 0, byteBuffers[k].length);
                }
            } else {
                bufferLen = 0;
                if (record != null) {
                    bufferLen = record.read(shortBuffers[k], 0, shortBuffers[k].length);
                }
            }
            // read blocks, so both flags are checked again; a release during the read ends the
            // thread without posting.
            if (!recording) {
                return;
            }
            if (audioRecord == null) {
                recording = false;
                return;
            }

            if (bufferLen == AudioRecord.ERROR_INVALID_OPERATION) {
                System.err.println("read() returned ERROR_INVALID_OPERATION");
                recording = false;
                return;
            } else if (bufferLen == AudioRecord.ERROR_BAD_VALUE) {
                System.err.println("read() returned ERROR_BAD_VALUE");
                recording = false;
                return;
            } else if (bufferLen < 0) {
                System.err.println("read() returned error " + bufferLen);
                recording = false;
                return;
            } else if (bufferLen < frameSize) {
                continue;
            } else {
                // count is the number of samples averaged per entry. With 22050 samples and
                // frameSize 612, count is 36 and there are 612 entries.
                count = bufferLen / frameSize;
                if (count <= 0) {
                    continue;
                }

                int levelCount = bufferLen / count;
                levels[k] = new double[levelCount];

                remaining = bufferLen;
                j = 0;
                for (int i = 0; i < levels[k].length; i++) {
                    sum = 0;
                    for (int ii = 0; ii < count; ii++) {
                        // Samples are summed as signed values; 8-bit data is unsigned around 128.
                        sum += (encoding == AudioFormat.ENCODING_PCM_8BIT) ? (byteBuffers[k][j] & 0xFF) - 128 : shortBuffers[k][j];
                        j++;
                        remaining--;
                        if (remaining <= 0 || j >= bufferLen) {
                            break;
                        }
                    }
                    // This is the mean of signed samples, divided by count even when the last
                    // group stopped early.
                    levels[k][i] = sum / (double) count;
                    if (i + 1 >= levels[k].length) {
                        break;
                    }
                    if (remaining < count) {
                        break;
                    }
                    if (remaining <= 0) {
                        break;
                    }
                    if (j >= bufferLen) {
                        break;
                    }
                }
                if (handler != null) {
                    Message msg = handler.obtainMessage(1, k);
                    handler.sendMessage(msg);
                } 

                // Slots cycle through 0 to 15, so a consumer has 15 more buffers before slot k is
                // overwritten.
                k++;
                k = k % 16;
            }
        }
    }

    /**
     * Clears recording first to stop the loop. An IllegalStateException from stop still leads to
     * release and nulling in finally.
     */
    public static void releaseRecord() {
        recording = false;
        if (audioRecord == null) {
            return;
        }
        try {
            audioRecord.stop();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
            audioRecord = null;
        }
    }
}
