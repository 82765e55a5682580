/*
 * Drives the Android TextToSpeech engine through static state shared by all callers: tts, voices,
 * defaultEngine, context, settings and the stopped flag. initWithListener must run first, because
 * it creates the engine, and its onInit callback loads and sorts the voices. splitText cuts text
 * into pieces that fit the engine's input limit. read queues those pieces for playback and reports
 * progress through PlaybackCallback. saveToFiles synthesizes each piece to a numbered chunk file,
 * and FileSaveCallback counts finished utterances. On the last one it joins the chunks' PCM into a
 * single WAV, uploads it through MediaStoreUtils and deletes the temporary files.
 */
package app.tts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import app.core.AppEnvironment;
import app.core.AppPreferences;
import app.core.FileUtils;
import app.core.GuiUtils;
import app.core.Logger;
import app.core.MediaStoreUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TtsManager {
  /**
   * Pads chunk indexes to at least three digits, so 7 becomes "007" and 1234 stays "1234". Names
   * up to 999 then sort in chunk order.
   */
  public static final DecimalFormat indexFormat = new DecimalFormat("#000");
  /**
   * The first entry, STREAM_MUSIC, is the fallback that getStreamType returns when no stored name
   * matches.
   */
  public static final int[] streamTypes =
      new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION};

  /**
   * Set only by initWithListener, not by init; createChunkFile and the upload in mergeChunks read
   * it.
   */
  public static Context context;
  public static TextToSpeech tts;
  public static List<Voice> voices;
  public static String defaultEngine;
  /**
   * Set by stopSpeaking and cleared by read. PlaybackCallback checks it so that a completion
   * arriving after a stop is reported as a stop.
   */
  public static boolean stopped;
  /**
   * Assigned by init and initWithListener. Almost every other method dereferences it, so one of
   * those must run first.
   */
  public static DocumentHistory settings;

  /**
   * Builds <storagePath>/<dirName>/<NNN><extension>, for example index 3 with ".m4a" gives
   * ".../003.m4a". It makes sure the folder exists but does not create the file.
   */
  public static File createChunkFile(String dirName, String extension, int index) {
    String audioDir = DocumentHistory.getInstance().getStoragePath();
    String bookDir = audioDir + "/" + dirName;

    // Ensure that its there
    MediaStoreUtils.ensureFolder(context, audioDir, dirName);

    String outputFilePath = bookDir + "/" + indexFormat.format(index) + extension;
    return new File(outputFilePath);
  }

  /**
   * Resolves to the same path createChunkFile produced when writing, so mergeChunks reads back the
   * chunks saveToFiles synthesized.
   */
  public static File getAudioFile(String dirName, String extension, int index) {
    return createChunkFile(dirName, extension, index);
  }

  public static Context getContext() {
    return context;
  }

  /**
   * Each instance builds its own listener in the initializer below. start must receive the chunk
   * count before any synthesis finishes, because onDone counts remaining down to zero.
   */
  public abstract static class FileSaveCallback {
    public int remaining, total;
    public String fileName;

    {
      final FileSaveCallback callback = this;
      UtteranceProgressListener listener = new UtteranceProgressListener() {
        @Override public void onDone(String utteranceId) {
          // saveToFiles queues exactly one utterance per chunk, so each onDone marks one chunk
          // finished.
          remaining--;
          Uri uri = null;
          // The merge runs before progress is reported. On an IOException, onFailed is called and
          // the return skips both onProgress and onSaved.
          if (remaining == 0) {
            try {
              uri = mergeChunks();
            } catch (IOException ex) {
              callback.onFailed(ex.getMessage());
              return;
            }
          }
          // Progress is the number of finished chunks. For example, with total 5 and remaining 3
          // it reports 2.
          callback.onProgress(total - remaining);
          if (remaining == 0) {
            callback.onSaved(uri);
          }
        }

        // With two or more chunks, it concatenates the PCM that follows each chunk's 44-byte
        // header under a newly built header. With one chunk, it uploads that file unchanged. Both
        // paths upload as "<fileName>.wav" and delete the temporary files.
        private Uri mergeChunks() throws IOException {
          Uri uri;
          DocumentHistory settings = DocumentHistory.getInstance();

          // Filled in the loop, or in the single-chunk branch, so that the same files can be
          // deleted after the upload.
          File[] files = new File[total];
          File mergedFile;
          if (total >= 2) {
            int sampleRate = 0;

            // The merged file sits in the storage root, beside the chunk folder rather than inside
            // it.
            String fullFile = settings.getStoragePath() + "/" + fileName + ".m4a";
            mergedFile = new File(fullFile);

            DataOutputStream dos = null;
            try {
              //2 things to be done, 1. Extract PCM data from existing files
              // 2. Write out PCM data to new file with a new WAV header

              dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fullFile)));  //will hold PCM
              // Zero bytes reserve the header slot so that PCM starts at offset 44; the
              // RandomAccessFile below overwrites them once the data length is known.
              dos.write(new byte[44]); // room for the header written below
              long[] dataSize = new long[total];
              DataInputStream[] dis = new DataInputStream[total];
              for (int i=0; i<total; i++) {
                File file = files[i] = getAudioFile(fileName, ".m4a", i);
                // Sample count assumes a 44-byte header and 16-bit samples. For example, an
                // 88,244-byte file gives (88244 - 44) / 2 = 44,100 samples.
                dataSize[i] = (file.length() - 44) / 2; //skip header. 2 bytes per sample;
                dis[i] = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));//input stream per file

                //keep the sample rate of the last file.
                //  The header of each of the other files will be ignored except its PCM data.
                if(i == total-1) {
                  //skip the first 24 bytes to get to the sample rate
                  dis[i].skip(24);
                  //get the sample rate
                  byte[] buffer = new byte[4];
                  dis[i].read(buffer);
                  ByteBuffer bb = ByteBuffer.wrap(buffer);
                  bb.order(ByteOrder.LITTLE_ENDIAN);
                  // Bytes 24 to 27 hold the sample rate as a little-endian int. After 24 + 4 + 16
                  // = 44 bytes the stream sits at the PCM data, the same position the other chunks
                  // reach with skip(44).
                  sampleRate = bb.getInt();
                  //skip 16 more
                  dis[i].skip(16);
                } else {
                  //skip header
                  dis[i].skip(44);
                }
              }
              //copy PCM from the input streams to the output stream

              for(int i=0; i<total; i++)
              {
                // Reads exactly dataSize[i] two-byte samples from each chunk, in chunk order.
                for(int j=0; j<(int)dataSize[i]; j++) {
                  //read the PCM data from the input streams
                  byte[] buffer = new byte[2];
                  buffer[0] = dis[i].readByte();
                  buffer[1] = dis[i].readByte();
                  //convert the data to a normalized short
                  ByteBuffer pcmSample = ByteBuffer.wrap(buffer);
                  pcmSample.order(ByteOrder.LITTLE_ENDIAN);
                  short audioSample = pcmSample.getShort();
                  float normal = (float) audioSample / 37268.0F;
                  audioSample = (short) (normal * 37268.0F);
                  //write the PCM to the output stream
                  byte[] byteData = new byte[2];
                  // The low byte is written first, matching WAV's little-endian sample order.
                  byteData[0] = (byte) (audioSample & 0xff);
                  byteData[1] = (byte) ((audioSample >> 8) & 0xff);
                  dos.write(byteData, 0, 2);
                }
              }
              // Closing flushes the buffered output, so mergedFile.length() below counts every PCM
              // byte. Without it the sizes in the header would come out short.
              dos.close();
              for(int i=0; i<total; i++)
              {
                dis[i].close();
              }

              //write the wave file using the normalized PCM and new header
              long fileLength = mergedFile.length() - 44;
              // RIFF size is the file length minus 8, which is the data plus the other 36 header
              // bytes. For example, 88,200 data bytes give 88,236.
              long totalDataLen = fileLength + 36;
              long channels = 1;
              // Mono 16-bit audio takes 2 bytes per sample, so a rate of 22,050 gives 44,100 bytes
              // per second.
              long byteRate = sampleRate * channels * 16/8;
              byte[] header = new byte[44];
              header[0] = 'R'; // RIFF
              header[1] = 'I';
              header[2] = 'F';
              header[3] = 'F';
              // Multi-byte header fields are stored low byte first, as RIFF requires.
              header[4] = (byte) (totalDataLen & 0xff);//file-size (equals file-size - 8)
              header[5] = (byte) ((totalDataLen >> 8) & 0xff);
              header[6] = (byte) ((totalDataLen >> 16) & 0xff);
              header[7] = (byte) ((totalDataLen >> 24) & 0xff);
              header[8] = 'W'; // Mark it as type "WAVE"
              header[9] = 'A';
              header[10] = 'V';
              header[11] = 'E';
              header[12] = 'f'; // Mark the format section 'fmt ' chunk
              header[13] = 'm';
              header[14] = 't';
              header[15] = ' ';
              header[16] = 16; // 4 bytes: size of 'fmt ' chunk, Length of format data.  Always 16
              header[17] = 0;
              header[18] = 0;
              header[19] = 0;
              header[20] = 1; // format = 1 ,Wave type PCM
              header[21] = 0;
              header[22] = (byte) channels;// mono or stereo
              header[23] = 0;
              header[24] = (byte) (sampleRate & 0xff);// samples per second (numbers per second)
              header[25] = (byte) ((sampleRate >> 8) & 0xff);
              header[26] = (byte) ((sampleRate >> 16) & 0xff);
              header[27] = (byte) ((sampleRate >> 24) & 0xff);
              header[28] = (byte) (byteRate & 0xff);// byteRate
              header[29] = (byte) ((byteRate >> 8) & 0xff);
              header[30] = (byte) ((byteRate >> 16) & 0xff);
              header[31] = (byte) ((byteRate >> 24) & 0xff);
              // Block align is channels times 2 bytes, which is 2 for mono 16-bit.
              header[32] = 2; // block align
              header[33] = 0;
              header[34] = 16; // bits per sample
              header[35] = 0;
              header[36] = 'd';
              header[37] = 'a';
              header[38] = 't';
              header[39] = 'a';
              // The data chunk size is the byte length of the PCM written by dos after the header.
              header[40] = (byte) (fileLength & 0xff);
              header[41] = (byte) ((fileLength >> 8) & 0xff);
              header[42] = (byte) ((fileLength >> 16) & 0xff);
              header[43] = (byte) ((fileLength >> 24) & 0xff);

              //write the header, Open a random access file.
              RandomAccessFile wavFile = new RandomAccessFile(fullFile, "rw");
              // Write the audio file header
              wavFile.seek(0); // to the beginning
              // Mode "rw" with seek(0) overwrites the 44 placeholder bytes in place and keeps the
              // PCM after them.
              wavFile.write(header); // 44 bytes of audio file header
              wavFile.close();
            } finally {
              // Covers failures thrown before the explicit close above.
              if (dos != null) {
                dos.close();
              }
            }
          } else {
            // A single chunk already carries its own header, so it is uploaded as it is.
            mergedFile = getAudioFile(fileName, ".m4a", 0);
            files[0] = mergedFile;
          }

          // try-with-resources closes the input stream after the upload. The file is stored under
          // the account from AppPreferences with type audio/x-wav.
          try (FileInputStream inputStream = new FileInputStream(mergedFile)) {
            String name = fileName + ".wav";
            MediaStoreUtils.SavedFile savedFile = MediaStoreUtils.uploadFile(getContext(),
                AppPreferences.getInstance().getAccount(), name,
                "audio/x-wav",
                inputStream);
            // Delete the temp file
            for (int i = 0; i < total; i++) {
              files[i].delete();
            }
            mergedFile.delete();
            uri = Uri.parse(savedFile.getUri());
          }
          return uri;
        }

        // The utterance id is passed on as the failure text.
        @Override public void onError(String utteranceId) {
          callback.onFailed(utteranceId);
        }

        @Override public void onStart(String utteranceId) {
        }

        // Fires when the engine is stopped while an utterance is queued or running.
        @Override public void onStop(String utteranceId, boolean interrupted) {
          callback.onStopped();
        }
      };

      this.progressListener = listener;
    }

    public static UtteranceProgressListener getListener(FileSaveCallback callback) {
      return callback.progressListener;
    }

    public UtteranceProgressListener progressListener;

    public abstract void onSaved(Uri uri);

    public abstract void onProgress(int progress);

    public abstract void onFailed(String utteranceId);

    public abstract void onChunkCount(int chunks);

    public abstract void onStopped();

    /**
     * saveToFiles calls reset, then start, then setFileName before queuing anything, so the
     * counters and the name are ready before the first onDone.
     */
    public void reset() {
      this.remaining = 0;
      this.total = 0;
    }

    public void setFileName(String fileName) {
      this.fileName = fileName;
    }

    /**
     * Sets total and remaining to the same value and reports the chunk count to the subclass.
     */
    public void start(int chunks) {
      this.total = chunks;
      this.remaining = chunks;
      onChunkCount(chunks);
    }
  }

  /**
   * Uses the first voice feature that starts with "gen" and takes the text after "=", so
   * "gender=male" gives "male" and finally "Male".
   */
  public static String getVoiceGender(Voice v) {
    String gender = null;
    for (String feature : v.getFeatures()) {
      if (feature.startsWith("gen")) {
        gender = feature.substring(feature.indexOf("=") + 1);
        break;
      }
    }

    // Without a gender feature, take the part of the voice name between the last two dashes.
    if (gender == null) {
      // For a name "a-b-c", the last dash is at 3 and the previous one at 1, giving "b". With one
      // dash, prevIndexOf is -1 and the text before the dash is used. With no dash, gender stays
      // null.
      int lastIndexOf = v.getName().lastIndexOf("-");
      int prevIndexOf = v.getName().lastIndexOf("-", lastIndexOf - 1);
      if (lastIndexOf >= 0 && lastIndexOf < v.getName().length()) {
        gender = v.getName().substring(prevIndexOf + 1, lastIndexOf);
      }
    }

    if (gender != null && gender.length() > 0) {
      // '#' and '_' become spaces and the first letter is uppercased, so "female_2" becomes
      // "Female 2".
      gender = gender.replace("#", " ").replace("_", " ");
      gender = gender.substring(0, 1).toUpperCase() + gender.substring(1);
    }
    return gender;
  }

  public static void read(String text, String suffix, boolean saveToFile,
      PlaybackCallback callback) {
    // A null callback leaves the engine with no progress listener.
    tts.setOnUtteranceProgressListener(callback != null ? PlaybackCallback.getListener(callback) : null);
    stopped = false;
    // Reapplies the stored voice, and adjustSpeechRate(0) pushes the stored rate to the engine
    // without changing it.
    setVoice(settings.getLastVoice());
    adjustSpeechRate(0);
    int silenceLen = settings.getSentencePause();
    List<String> textList = splitText(text, suffix);
    Logger.debug("TTSManager", "Reading " + textList.size() + " chunks");
    Bundle params = new Bundle();
    // The chosen audio stream goes to every chunk through the params bundle.
    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, getStreamType());
    // QUEUE_ADD plays the chunks in order after anything already queued.
    for (String str : textList) {
      if (saveToFile) {
        // Inserts a silence of sentencePause milliseconds before each chunk. Its SILENCE_TRACK id
        // is filtered out by PlaybackCallback, so it does not count as a chunk.
        tts.playSilentUtterance(silenceLen, TextToSpeech.QUEUE_ADD, "SILENCE_TRACK");
      }
      tts.speak(str, TextToSpeech.QUEUE_ADD, params, "BOOK_TRACK");
    }
  }

  /**
   * Chunk i goes to <outputFile>/NNN.m4a, and its text goes to NNN.txt. synthesizeToFile returns
   * at once; completion arrives later through the callback's listener.
   */
  public static void saveToFiles(String text, String suffix, String outputFile,
      FileSaveCallback callback) {
    tts.setOnUtteranceProgressListener(FileSaveCallback.getListener(callback));
    setVoice(settings.getLastVoice());
    adjustSpeechRate(0f);
    List<String> textList = TtsManager.splitText(text, suffix);
    Logger.info("TTSManager", "Saving " + textList.size() + " chunks");
    // Counters are set before synthesis starts, so no onDone can arrive before remaining holds the
    // chunk count.
    callback.reset();
    callback.start(textList.size());
    callback.setFileName(outputFile);
    int i = 0;
    for (String textChunk : textList) {
      File audioFile = createChunkFile(outputFile, ".m4a", i);
      File textFile = createChunkFile(outputFile, ".txt", i);
      i++;
      tts.synthesizeToFile(textChunk, null, audioFile, "BOOK_TRACK");
      try {
        // A failed text write is only logged; audio synthesis for the chunk has already been
        // queued.
        FileUtils.writeBytes(textFile.getAbsolutePath(), textChunk.getBytes());
      } catch (IOException ex) {
        Logger.info("TTSManager", "Error saving text file for " + outputFile);
      }
    }
  }

  /**
   * Turns engine events into chunk events and hides the silence utterances that read inserts.
   */
  public abstract static class PlaybackCallback {
    public UtteranceProgressListener listener = new UtteranceProgressListener() {
      @Override public void onDone(String utteranceId) {
        // After stopSpeaking, any completion is reported as a stop, whatever its utterance id.
        if (TtsManager.isStopped()) {
          onChunkStop();
        } else if (!"SILENCE_TRACK".equals(utteranceId)) {
          onChunkDone();
        }
      }

      @Override public void onError(String utteranceId) {
        onChunkError(utteranceId);
      }

      @Override public void onStart(String utteranceId) {
        if (!"SILENCE_TRACK".equals(utteranceId)) {
          onChunkStart();
        }
      }

      @Override public void onStop(String utteranceId, boolean interrupted) {
        onChunkStop();
      }
    };

    public static UtteranceProgressListener getListener(PlaybackCallback callback) {
      return callback.listener;
    }

    public abstract void onChunkDone();

    public abstract void onChunkError(String utteranceId);

    public abstract void onChunkStart();

    public abstract void onChunkStop();
  }

  public static void adjustSpeechRate(float change) {
    float rate = settings.getRate();
    // The change is added to the stored rate. For example, 1.0 + 0.25 gives 1.25, and that value
    // is persisted.
    rate += change;
    settings.setRate(rate);
    // Reads the rate back from settings, so the engine receives the stored value.
    tts.setSpeechRate(settings.getRate());
  }

  public static String getDefaultStreamName() {
    return getStreamName(AudioManager.STREAM_MUSIC);
  }

  public static float getSpeechRate() {
    return settings.getRate();
  }

  /**
   * Returns the stored voice name only when a loaded voice has that exact label; otherwise returns
   * null.
   */
  public static String getSelectedVoiceName() {
    String voice = settings.getLastVoice();
    if (voice == null) {
      return null;
    } else {
      for (Voice voiceObj : voices) {
        String candidate = TtsManager.getVoiceLabel(voiceObj);
        if (candidate.equals(voice)) {
          return candidate;
        }
      }
    }
    return null;
  }

  /**
   * Matches the stored stream name against each stream's localized name and falls back to
   * streamTypes[0].
   */
  public static int getStreamType() {
    String selectedStream = settings.getStreamName();
    for (int stream : streamTypes) {
      if (getStreamName(stream).equals(selectedStream)) {
        return stream;
      }
    }
    return streamTypes[0];
  }

  public static int getMaxInputLength() {
    return TextToSpeech.getMaxSpeechInputLength();
  }

  public static String getStreamName(int streamType) {
    // The resource key embeds the stream constant; for example, STREAM_MUSIC (3) gives
    // "audio_stream_3".
    return AppEnvironment.getInstance().getString("audio_stream_" + streamType);
  }

  /**
   * Sets settings only; it neither creates the engine nor stores the context.
   */
  public static synchronized void init(Context context) {
    settings = DocumentHistory.getInstance();
  }

  public static synchronized void initWithListener(Context context, TextToSpeech.OnInitListener listener) {
    settings = DocumentHistory.getInstance();
    // Only initialize the tts object if the current default is different. Shutting down the current tts
    // first if necessary. Note the user could have changed the default in the Android settings.
    if (TtsManager.tts != null && getVoiceLabels().size() != 0) {
      String defaultEngine = tts.getDefaultEngine();
      if (defaultEngine != null && defaultEngine.equals(TtsManager.defaultEngine)) {
        if (listener != null) {
          listener.onInit(TextToSpeech.SUCCESS);
        }
        return;
      }
    }
    TtsManager.context = context;
    // Clearing voices and defaultEngine means that, until the new engine's onInit reloads them,
    // getVoiceLabels returns an empty list.
    TtsManager.voices = null;
    TtsManager.defaultEngine = null;
    if (tts != null) {
      // shutdown also calls stopSpeaking, which leaves stopped set to true.
      shutdown();
    }
    tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
      @Override public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
          Logger.info("TTSManager", "TTS successfully initialized.");
          TtsManager.reloadVoices();
        }
        if (listener != null) {
          listener.onInit(status);
        }
      }
    });
    // Runs right after construction, before onInit has reported the engine's status.
    tts.setSpeechRate(settings.getRate());
  }

  public static boolean isSpeaking() {
    return tts != null && tts.isSpeaking();
  }

  public static boolean isStopped() {
    return stopped;
  }

  /**
   * Tries the TTS settings action first, then the TextToSpeechSettings activity, and finally the
   * install-data action, using the first intent that resolves. The last one is used without a
   * check.
   */
  public static void openTtsSettings(Activity activity) {
    Intent intent = new Intent();
    intent.setAction("com.android.settings.TTS_SETTINGS");
    if (!GuiUtils.isIntentResolvable(activity, intent)) {
      intent = new Intent();
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"));
      if (!GuiUtils.isIntentResolvable(activity, intent)) {
        intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
      }
    }
    activity.startActivity(intent);
  }

  public static void reloadVoices() {
    TtsManager.loadVoices();
  }

  /**
   * Does nothing when no engine exists; otherwise it stops speech before releasing the engine and
   * clearing the field.
   */
  public static void shutdown() {
    if (tts == null) {
      return;
    }
    stopSpeaking();
    tts.shutdown();
    tts = null;
  }

  public static synchronized void loadVoices() {
    List<Voice> tmpVoices = new ArrayList<Voice>();
    try {
      // Voices are sorted by their display label. If this throws, the error is logged and whatever
      // was already added is kept.
      tmpVoices.addAll(tts.getVoices());
      Logger.info("TTSManager", "Voices found: " + tmpVoices.size());
      Collections.sort(tmpVoices, new Comparator<Voice>() {
        @Override public int compare(Voice v1, Voice v2) {
          String lang1 = getVoiceLabel(v1);
          String lang2 = getVoiceLabel(v2);
          return lang1.compareTo(lang2);
        }
      });
    } catch (Exception e) {
      Logger.errorWithThrowable("TTSManager", "Error loading voices.", e);
    }
    TtsManager.voices = tmpVoices;
    // Recorded so that initWithListener can tell whether the system default engine has changed
    // since then.
    TtsManager.defaultEngine = tts.getDefaultEngine();
  }

  /**
   * Returns the first voice whose label matches; with duplicate labels, that is the first in
   * sorted order. Returns null when nothing matches.
   */
  public static Voice findVoice(String displayName) {
    for (Voice voice : voices) {
      if (getVoiceLabel(voice).equals(displayName)) {
        Logger.debug("TTSManager", "Voice found for " + displayName);
        return voice;
      }
    }
    Logger.debug("TTSManager", "No voice found for " + displayName);
    return null;
  }

  public static Voice findVoiceForLocale(Locale locale) {
    Locale normalized = AppEnvironment.getInstance().normalizeLocale(locale);
    for (Voice voice : voices) {
      if (AppEnvironment.getInstance().normalizeLocale(voice.getLocale()).equals(normalized)) {
        Logger.debug("TTSManager", "Voice found for " + locale);
        return voice;
      }
    }
    Logger.debug("TTSManager", "No voice found for " + locale);
    // Without a locale match, it falls back to the first voice in label order.
    return voices.get(0);
  }

  public static String getVoiceLabel(Voice voiceObj) {
    String gender = getVoiceGender(voiceObj);
    // For example, language "en", country "US" and gender "Male" give "EN US Male". Only the
    // language is uppercased.
    return voiceObj.getLocale().getLanguage().toUpperCase() +
        " " + voiceObj.getLocale().getCountry() +
        (gender == null ? "" : " " + gender);
  }

  public static List<String> getVoiceLabels() {
    if (voices == null) {
      return Collections.emptyList();
    } else {
      List<String> names = new ArrayList<String>();
      for (Voice voice : voices) {
        names.add(getVoiceLabel(voice));
      }
      return names;
    }
  }

  public static List<String> splitText(String wholeText, String suffix) {
    List<String> split = new ArrayList<String>();
    // Every chunk has the suffix appended, so the text part is limited to the engine maximum minus
    // the suffix. For example, 4000 - 1 - 10 = 3989.
    int maxLen = getMaxInputLength() - 1 - suffix.length();
    int textLen = wholeText.length();
    int start = 0;
    int end = maxLen;
    while (end < textLen) {
      // A split that would end a piece at a period moves back to just after the last one at or
      // before end. For example, with maxLen 3989 and a period at 3500, the first piece covers
      // characters 0 to 3500.
      int tmpEnd = wholeText.lastIndexOf(".", end);
      // A period at or before start is ignored, and the piece is then cut at exactly maxLen
      // characters, so every pass moves forward.
      if (tmpEnd > start) {
        end = tmpEnd + 1;
      }
      split.add(wholeText.substring(start, end) + suffix);
      start = end;
      end = start + maxLen;
    }
    // The remainder is always added, so empty text yields one chunk holding only the suffix.
    split.add(wholeText.substring(start, textLen) + suffix);
    return split;
  }

  /**
   * The name is stored as the last voice only when the engine accepts it. On ERROR or
   * LANG_NOT_SUPPORTED the stored name is left unchanged.
   */
  public static boolean setVoice(String voiceName) {
    Voice voice = findVoice(voiceName);
    switch (tts.setVoice(voice)) {
      case TextToSpeech.ERROR:
      case TextToSpeech.LANG_NOT_SUPPORTED:
        Logger.info("TTSManager", "Voice not supported " + voiceName);
        return false;
      default:
        settings.setLastVoice(voiceName);
        return true;
    }
  }

  public static void stopSpeaking() {
    // The flag is set even when nothing is playing; the engine must exist, because tts is
    // dereferenced without a check.
    stopped = true;
    if (tts.isSpeaking()) {
      tts.stop();
    }
  }

}
