/*
 * Stand-in for MyID3 of the org.cmc.music library (which no registry serves): hands the work on to
 * mp3agic. read gives the MP3's ID3v2 tag (a fresh one when it has none); update writes that tag
 * in front of the MPEG frames, replacing the one the file had.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

public class MyID3 {
	
	public MusicMetadataSet read(File file) throws Exception {
		Mp3File mp3 = new Mp3File(file);
		return new MusicMetadataSet(mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag());
	}
	
	/** metadata is set.getSimplified(), which already wrote into set's tag. */
	public void update(File file, MusicMetadataSet set, IMusicMetadata metadata) throws Exception {
		// With nothing set, mp3agic would write a zero-size tag, which readers refuse.
		if (set.tag.getFrameSets().isEmpty()) return;
		Mp3File mp3 = new Mp3File(file);
		mp3.setId3v2Tag(set.tag);
		File temp = new File(file.getPath() + ".tmp");
		mp3.save(temp.getPath());
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
