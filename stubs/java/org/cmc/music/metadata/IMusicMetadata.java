/*
 * Stand-in for IMusicMetadata of the org.cmc.music library (which no registry serves): only the
 * setters the app calls. MusicMetadataSet.getSimplified gives one that writes into its ID3v2 tag.
 */
package org.cmc.music.metadata;

public interface IMusicMetadata {
	void setSongTitle(String title);
	void setAlbum(String album);
	void setGenreName(String genre);
	void setArtist(String artist);
}
