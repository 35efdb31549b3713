/*
 * Stand-in for the sound output of Processing's sound library, which no package registry serves;
 * these machines have no sound output either. It reads the WAV file and keeps its length, and
 * play() lets that time run without sounding it.
 */
package processing.sound;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import processing.core.PApplet;

public class SoundFile {

    long length;
    long playEnd;

    public SoundFile(PApplet parent, String path) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(parent.createInput(path)))) {
            length = (long) (in.getFrameLength() * 1000L / in.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new RuntimeException("Could not load sound file " + path + ": " + e, e);
        }
    }

    public void play() {
        playEnd = System.currentTimeMillis() + length;
    }

    public boolean isPlaying() {
        return System.currentTimeMillis() < playEnd;
    }

    public void stop() {
        playEnd = 0;
    }
}
