/*
 * Lets whoever arranges video tiles read or change a tile's ViewStyle and title, and show or hide
 * its border and title.
 */
package com.obvilix.robot.video.av;

/**
 * A video tile that can switch between the thumbnail and the full view.
 */
public interface ISwitchView {
	public ViewStyle getViewStyle();

	public void setViewStyle(ViewStyle viewStyle);

	public String getTitle();

	public void setTitle(String title);

	public void setBorderVisible(boolean isVisible);

	public void setTitleVisible(boolean isVisible);
}
