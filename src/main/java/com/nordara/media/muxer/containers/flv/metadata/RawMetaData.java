/*
 * Collects stream metadata from an AMF object into typed fields. The constructor walks every key
 * of the object's property map and handles each known key in its own switch case. Each case turns
 * AMF numbers and strings into Java values, some with fallbacks; keys with no case are ignored.
 * trackinfo entries become RawTrackData objects that receive this instance, and after the walk a
 * zero frame rate is replaced by a default. The setters and getters only store and return fields,
 * and print writes a summary to standard output.
 */
package com.nordara.media.muxer.containers.flv.metadata;

import com.github.faucamp.simplertmp.amf.AmfArray;
import com.github.faucamp.simplertmp.amf.AmfData;
import com.github.faucamp.simplertmp.amf.AmfNumber;
import com.github.faucamp.simplertmp.amf.AmfObject;
import com.github.faucamp.simplertmp.amf.AmfString;
import com.nordara.storm.streaming.containers.types.AudioCodecType;
import com.nordara.media.muxer.codecs.video.VideoCodecType;

import java.util.List;

public class RawMetaData {
  /**
   * duration, fileSize and audioSampleSize are never filled from AMF; they stay 0 unless set
   * through their setters.
   */
  private int duration;
  private int fileSize;
  private double width;
  private double height;
  private double frameWidth;
  private double frameHeight;
  private double displayWidth;
  private double displayHeight;

  private VideoCodecType videoCodecType;
  private int videoDataRate;
  private double frameRate;
  /**
   * Set false when a framerate key is read, and true when the frame rate fallback after the key
   * walk applies.
   */
  private boolean variableFrameRate;

  /*
    Nilai bawaan videoTimeScale adalah 90000 Hz
     */
  private int videoTimeScale = 90000;

  private AudioCodecType soundCodecType;
  private int audioDataRate;
  private int audioSampleRate;
  private int audioSampleSize;
  private int audioChannels;

  private String encoder;

  /**
   * Null until a trackinfo key is seen; print checks for that.
   */
  private RawTrackData[] rawTrackData;

  /**
   * Leaves every field at its initial value, for callers that fill it through setters.
   */
  public RawMetaData() {
  }

  public RawMetaData(AmfObject metadata) {
    // Keys are visited by index in the order of the map's key set; keys without a case below fall
    // to default and are skipped.
    for (int i = 0; i < metadata.properties.keySet().size(); i++) {
      switch ((String) metadata.properties.keySet().toArray()[i]) {
        case "videocodecid": {
          // Get value as native java types
          String videoCodecID = "";
          // A value that is not an AmfString, such as a numeric codec id, throws inside the try
          // and is treated as avc1, so it becomes H264; any other string, e.g. mp4v, gives
          // UNKNOWN.
          try {
            AmfString videoCodecIDAMF = (AmfString) metadata.properties.get("videocodecid");
            videoCodecID = videoCodecIDAMF.getValue();
          } catch (Exception exception) {
            videoCodecID = "avc1";
          } finally {
            switch (videoCodecID) {
              case "avc1":
                setVideoCodecType(VideoCodecType.H264);
                break;
              default:
                setVideoCodecType(VideoCodecType.UNKNOWN);
                break;
            }
          }
          break;
        }
        case "width": {
          // Get value as native java types
          AmfNumber widthAMF = (AmfNumber) metadata.properties.get("width");
          double width = widthAMF.getValue();
          setWidth(width);
          break;
        }
        case "height": {
          // Get value as native java types
          AmfNumber heightAMF = (AmfNumber) metadata.properties.get("height");
          double height = heightAMF.getValue();
          setHeight(height);
          break;
        }
        case "frameWidth": {
          // Get value as native java types
          /*
                     Kadang frameWidth tipe data adalah AmfNumber, kadang AmfString
                     */
          double frameWidth = 0;
          // AmfNumber is tried first; a ClassCastException means the value came as text, e.g.
          // AmfString "1280" parses to 1280.0. Other failures in the try leave 0. An exception
          // thrown while parsing the string, such as NumberFormatException for "wide", is not
          // caught by the sibling catch: finally stores 0, then the exception leaves the
          // constructor.
          try {
            AmfNumber frameWidthAMF = (AmfNumber) metadata.properties.get("frameWidth");
            frameWidth = frameWidthAMF.getValue();
          } catch (java.lang.ClassCastException exception) {
            AmfString secframeWidthAMF = (AmfString) metadata.properties.get("frameWidth");
            frameWidth = Double.parseDouble(secframeWidthAMF.getValue());
          } catch (Exception e) {
          } finally {
            setFrameWidth(frameWidth);
          }

          break;
        }
        case "frameHeight": {
          // Get value as native java types
          /*
                     Kadang frameHeight tipe data adalah AmfNumber, kadang AmfString
                     */
          double frameHeight = 0;
          // Same number-then-string fallback as frameWidth.
          try {
            AmfNumber frameHightAMF = (AmfNumber) metadata.properties.get("frameHeight");
            frameHeight = frameHightAMF.getValue();
          } catch (java.lang.ClassCastException exception) {
            AmfString secframeHeightAMF = (AmfString) metadata.properties.get("frameHeight");
            frameHeight = Double.parseDouble(secframeHeightAMF.getValue());
          } catch (Exception e) {
          } finally {
            setFrameHeight(frameHeight);
          }

          break;
        }
        case "displayWidth": {
          // Get value as native java types
          /*
                     Kadang displayWidth tipe data adalah AmfNumber, kadang AmfString
                     */
          double displayWidth = 0;
          // Same number-then-string fallback as frameWidth.
          try {
            AmfNumber displayWidthAMF = (AmfNumber) metadata.properties.get("displayWidth");
            displayWidth = displayWidthAMF.getValue();
          } catch (java.lang.ClassCastException exception) {
            AmfString secdisplayWidthAMF = (AmfString) metadata.properties.get("displayWidth");
            displayWidth = Double.parseDouble(secdisplayWidthAMF.getValue());
          } catch (Exception e) {
          } finally {
            setDisplayWidth(displayWidth);
          }

          break;
        }
        case "displayHeight": {
          // Get value as native java types
          /*
                     Kadang displayHeight tipe data adalah AmfNumber, kadang AmfString
                     */
          double displayHeight = 0;
          // Same number-then-string fallback as frameWidth.
          try {
            AmfNumber displayHightAMF = (AmfNumber) metadata.properties.get("displayHeight");
            displayHeight = displayHightAMF.getValue();
          } catch (java.lang.ClassCastException exception) {
            AmfString secdisplayHeightAMF = (AmfString) metadata.properties.get("displayHeight");
            displayHeight = Double.parseDouble(secdisplayHeightAMF.getValue());
          } catch (Exception e) {
          } finally {
            setDisplayHeight(displayHeight);
          }

          break;
        }

        case "framerate": {
          // Get value as native java types
          AmfNumber frameRateAMF = (AmfNumber) metadata.properties.get("framerate");
          // A value such as 29.97 is kept as is; a 0 is stored here but replaced by 30 after the
          // loop, which also sets variableFrameRate back to true.
          double frameRate = frameRateAMF.getValue();
          setFrameRate(frameRate);
          variableFrameRate = false;
          break;
        }
        case "videodatarate": {
          // Get value as native java types
          AmfNumber videoDataRateAMF = (AmfNumber) metadata.properties.get("videodatarate");
          double videoDataRate = videoDataRateAMF.getValue();
          // The int cast truncates toward zero, e.g. 2500.9 becomes 2500.
          setVideoDataRate((int) videoDataRate);
          break;
        }
        case "audiochannels": {
          double audiochannels = 0;
          // Any failure, including a non-numeric value, falls back to 2 channels; the cast drops
          // fractions, so 1.5 becomes 1.
          try {
            AmfNumber audioChannelsAMF = (AmfNumber) metadata.properties.get("audiochannels");
            audiochannels = audioChannelsAMF.getValue();
          } catch (Exception exception) {
            audiochannels = 2.0; //asumsi default 2 channel
          } finally {
            setAudioChannels((int) audiochannels);
          }
          break;
        }
        case "audiosamplerate": {
          // Get value as native java types
          AmfNumber audioSampleRateAMF = (AmfNumber) metadata.properties.get("audiosamplerate");
          double audioSampleRate = audioSampleRateAMF.getValue();
          setAudioSampleRate((int) audioSampleRate);
          break;
        }
        case "audiocodecid": {
          // Get value as native java types
          String audioCodecID = "";
          // Same pattern as videocodecid: a non-string value is taken as mp4a and becomes AAC, and
          // only the exact string mp4a maps to AAC.
          try {
            AmfString audioCodecIDAMF = (AmfString) metadata.properties.get("audiocodecid");
            audioCodecID = audioCodecIDAMF.getValue();
          } catch (Exception exception) {
            audioCodecID = "mp4a";
          } finally {
            switch (audioCodecID) {
              case "mp4a":
                setSoundCodecType(AudioCodecType.AAC);
                break;
              default:
                setSoundCodecType(AudioCodecType.UNKNOWN);
                break;
            }
          }
          break;
        }
        case "audiodatarate": {
          // Get value as native java types
          AmfNumber audioDataRateAMF = (AmfNumber) metadata.properties.get("audiodatarate");
          double audioDataRate = audioDataRateAMF.getValue();
          setAudioDataRate((int) audioDataRate);
          break;
        }
        case "encoder": {
          // Get value as native java types
          AmfString transcoderAMF = (AmfString) metadata.properties.get("encoder");
          String transcoder = transcoderAMF.getValue();
          setEncoder(transcoder);
          break;
        }
        case "trackinfo": {
          // Get value as AmfArray
          AmfArray trackInfoAMF = (AmfArray) metadata.properties.get("trackinfo");
          List<AmfData> list = trackInfoAMF.getItems();

          // The slot count comes from the array's reported length, while the loop runs over its
          // item list; each item must be an AmfObject or the cast throws ClassCastException.
          rawTrackData = new RawTrackData[trackInfoAMF.getLength()];
          for (int k = 0; k < list.size(); k++) {

            // Cast to AmfData, can be an AmfObject
            rawTrackData[k] = new RawTrackData((AmfObject) list.get(k), this);
          }
          break;
        }
        default:
          break;
      }
    }

        /*
          Artinya Variabel framerate: 0 menyatakan bahwa framerate berubah2                 
         */
    if (frameRate == 0) {
      frameRate = 30;
      variableFrameRate = true;
    }
  }


  /*
        Bagian set data Meta
    
     */
  public final void setDuration(int duration) {
    this.duration = duration;
  }

  public final void setFileSize(int fileSize) {
    this.fileSize = fileSize;
  }

  public final void setWidth(double width) {
    this.width = width;
  }

  public final void setHeight(double height) {
    this.height = height;
  }

  public final void setFrameWidth(double frameWidth) {
    this.frameWidth = frameWidth;
  }

  public final void setFrameHeight(double frameHeight) {
    this.frameHeight = frameHeight;
  }

  public final void setDisplayWidth(double displayWidth) {
    this.displayWidth = displayWidth;
  }

  public final void setDisplayHeight(double displayHeight) {
    this.displayHeight = displayHeight;
  }

  public final void setVideoCodecType(VideoCodecType videoCodecType) {
    this.videoCodecType = videoCodecType;
  }

  public final void setVideoDataRate(int videoDataRate) {
    this.videoDataRate = videoDataRate;
  }

  /**
   * Does not change variableFrameRate; the two are set separately.
   */
  public final void setFrameRate(double frameRate) {
    this.frameRate = frameRate;
  }

  public final void setVariableFrameRate(boolean isVariableFrameRate) {
    this.variableFrameRate = isVariableFrameRate;
  }

  /**
   * The AMF constructor never reads a time scale, so without this call the field keeps its initial
   * value.
   */
  public final void setVideoTimeScale(int videoTimeScale) {
    this.videoTimeScale = videoTimeScale;
  }

  public final void setSoundCodecType(AudioCodecType soundCodecType) {
    this.soundCodecType = soundCodecType;
  }

  public final void setAudioDataRate(int audioDataRate) {
    this.audioDataRate = audioDataRate;
  }

  public final void setAudioSampleRate(int audioSampleRate) {
    this.audioSampleRate = audioSampleRate;
  }

  public final void setAudioSampleSize(int audioSampleSize) {
    this.audioSampleSize = audioSampleSize;
  }

  public final void setAudioChannels(int audioChannels) {
    this.audioChannels = audioChannels;
  }

  public final void setEncoder(String encoder) {
    this.encoder = encoder;
  }

  /*
        Bagian get data Meta
    
     */
  public final int getDuration() {
    return duration;
  }

  public final int getFileSize() {
    return fileSize;
  }

  public final double getWidth() {
    return width;
  }

  public final double getHeight() {
    return height;
  }

  public final double getFrameWidth() {
    return frameWidth;
  }

  public final double getFrameHeight() {
    return frameHeight;
  }

  public final double getDisplayWidth() {
    return displayWidth;
  }

  public final double getDisplayHeight() {
    return displayHeight;
  }

  public final VideoCodecType getVideoCodecType() {
    return videoCodecType;
  }

  public final int getVideoDataRate() {
    return videoDataRate;
  }

  /**
   * After the AMF constructor this is never 0, because of the fallback to 30; negative values pass
   * through unchanged.
   */
  public final double getFrameRate() {
    return frameRate;
  }

  public final boolean isVariableFrameRate() {
    return variableFrameRate;
  }

  public final int getVideoTimeScale() {
    return videoTimeScale;
  }

  public final AudioCodecType getSoundCodecType() {
    return soundCodecType;
  }

  public final int getAudioDataRate() {
    return audioDataRate;
  }

  public final int getAudioSampleRate() {
    return audioSampleRate;
  }

  public final int getAudioSampleSize() {
    return audioSampleSize;
  }

  public final int getAudioChannels() {
    return audioChannels;
  }

  public final String getEncoder() {
    return encoder;
  }

  /*
        Minta print-an bagian Rawmeta
     */
  public final void print() {
    System.out.println("===========================================================================================================");
    System.out.println("| width: " + width + " | frameWidth: " + frameWidth + " | displayWidth: " + displayWidth);
    System.out.println("| height: " + height + " | frameHeight: " + frameHeight + " | displayHeight: " + displayHeight);
    System.out.println("| videoCodec: " + videoCodecType + " | frameRate: " + frameRate + " | videoDataRate: " + videoDataRate + " | videoTimeScale: " + videoTimeScale);
    System.out.println("| audioCodec: " + soundCodecType + " | audioChannels: " + audioChannels + " | audioSampleRate: " + audioSampleRate + " | audioDataRate: " + audioDataRate);

    if (rawTrackData != null && rawTrackData.length > 0) {
      for (int i = 0; i < rawTrackData.length; i++) {
        System.out.println("| " + rawTrackData[i].toString());
      }
    }
    System.out.println("| encoder: " + encoder);
    System.out.println("===========================================================================================================");
  }
}
