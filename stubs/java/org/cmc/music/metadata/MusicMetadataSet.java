/*
 * Stand-in for MusicMetadataSet of the org.cmc.music library (which no registry serves): holds the
 * ID3v2 tag (mp3agic) that MyID3.read gave and MyID3.update writes in front of the MP3.
 */
package org.cmc.music.metadata;

import com.mpatric.mp3agic.ID3v2;

public class MusicMetadataSet {
	
	public final ID3v2 tag;
	
	public MusicMetadataSet(ID3v2 tag) {
		this.tag = tag;
	}
	
	public IMusicMetadata getSimplified() {
		return new IMusicMetadata() {
			public void setSongTitle(String title) {
				tag.setTitle(title);
			}
			public void setAlbum(String album) {
				tag.setAlbum(album);
			}
			/** A new document has no genre: skipped like the other setters skip one, where mp3agic would throw. */
			public void setGenreName(String genre) {
				if (genre != null) tag.setGenreDescription(genre);
			}
			public void setArtist(String artist) {
				tag.setArtist(artist);
			}
		};
	}
}
