package ru.brirolor.electrician.pilot;

import android.media.MediaRecorder;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The phone's microphone: a recording leaves SOUND in the output file, as a device's does. */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
  static final byte[] SOUND = {'f', 't', 'y', 'p', 'M', '4', 'A'};

  @Implementation @Override protected void start() { super.start(); try { Files.write(Path.of(getOutputPath()), SOUND); } catch (Exception failed) { throw new IllegalStateException(failed); } }
}
