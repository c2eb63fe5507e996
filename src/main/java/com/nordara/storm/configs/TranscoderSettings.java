/*
 * Holds the ffmpeg executable path and command template, each set through a setter, plus a list of
 * presets kept in the order they are added.
 */
package com.nordara.storm.configs;

import java.util.Vector;

/**
 * The <Transcoder> section: the ffmpeg path, its command template and the presets.
 */
public class TranscoderSettings {
	private String ffmpegCommand;
	private String ffmpegPath;
	private final Vector<TranscoderPresetItem> presets = new Vector<TranscoderPresetItem>();

	public void setFFMPEGCommand(String ffmpegCommand) {
		this.ffmpegCommand = ffmpegCommand;
	}

	public String getFFMPEGCommand() {
		return ffmpegCommand;
	}

	public void setFFMPEGPath(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}

	public String getFFMPEGPath() {
		return ffmpegPath;
	}

	public void addPreset(TranscoderPresetItem preset) {
		presets.add(preset);
	}

	/**
	 * Returns the live Vector, not a copy, so presets added later through addPreset also show up
	 * to earlier callers; Vector synchronizes each single call.
	 */
	public Vector<TranscoderPresetItem> getPresets() {
		return presets;
	}
}
