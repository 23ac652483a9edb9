package com.elvilor.app;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.mdat.MediaDataBox;
import com.googlecode.mp4parser.util.Path;
import com.velrilin.base.BaseBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes iTunes-style tags (moov/udta/meta/ilst) into an MP4 file. The file is rewritten through
 * a temporary file beside it, which then replaces the original. Any earlier meta box in udta is
 * replaced; the other udta boxes are kept.
 */
class TagWriter {

    /**
     * These are the value types written into each data box. 1 is UTF-8 text, 13 is JPEG and 14 is
     * PNG.
     */
    private static final int DATA_TYPE_UTF8 = 1;
    private static final int DATA_TYPE_JPEG = 13;
    private static final int DATA_TYPE_PNG = 14;

    /**
     * Sets title, album, artist, the cover image (JPEG or PNG bytes) and the comment. A null or
     * empty value leaves its tag out.
     */
    void write(String path, String title, String album, String artist, byte[] cover, String comment) throws IOException {
        File file = new File(path);
        // The temporary file sits next to the original, so the final renameTo stays inside one
        // directory.
        File temp = new File(file.getAbsolutePath() + ".tags");
        IsoFile isoFile = new IsoFile(file.getAbsolutePath());
        try {
            MovieBox moov = isoFile.getMovieBox();
            if (moov == null) throw new IOException("No movie box in " + path);
            // The size is read before any edit, so the growth or shrinkage of moov can be measured
            // once udta is rebuilt.
            long oldSize = moov.getSize();

            UserDataBox udta = Path.getPath(moov, UserDataBox.TYPE);
            if (udta == null) {
                udta = new UserDataBox();
                moov.addBox(udta);
            }
            List<Box> udtaBoxes = new ArrayList<>();
            // Every meta box is dropped here. Repeated writes therefore never leave two meta boxes
            // in udta.
            for (Box box : udta.getBoxes()) {
                if (!MetaBox.TYPE.equals(box.getType())) udtaBoxes.add(box);
            }
            udtaBoxes.add(buildMeta(title, album, artist, cover, comment));
            udta.setBoxes(udtaBoxes);

            // The media data keeps its bytes, but when it follows moov it moves by the change of
            // moov's size, and the chunk offsets must move with it.
            long sizeChange = moov.getSize() - oldSize;
            if (sizeChange != 0 && isMovieBeforeMedia(isoFile)) {
                shiftChunkOffsets(moov, sizeChange);
            }

            FileOutputStream out = new FileOutputStream(temp);
            try {
                // All top-level boxes are written in their original order, with the edited moov in
                // its old place.
                isoFile.getBox(out.getChannel());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // The original file is only replaced after a complete write, so a failure leaves it
            // untouched and just removes the partial copy.
            temp.delete();
            throw e;
        } finally {
            isoFile.close();
        }
        // The rename runs after isoFile.close(), so the original is no longer held open when it is
        // replaced.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot replace " + path);
        }
    }

    private static Box buildMeta(String title, String album, String artist, byte[] cover, String comment) throws IOException {
        List<Box> items = new ArrayList<>();
        addText(items, "\u00a9nam", title);
        addText(items, "\u00a9alb", album);
        addText(items, "\u00a9ART", artist);
        addText(items, "\u00a9cmt", comment);
        if (cover != null && cover.length > 0) {
            // Cover bytes that start with FF D8 are tagged as JPEG. Any other cover is tagged as
            // PNG.
            boolean jpeg = cover.length > 1 && (cover[0] & 0xFF) == 0xFF && (cover[1] & 0xFF) == 0xD8;
            items.add(item("covr", jpeg ? DATA_TYPE_JPEG : DATA_TYPE_PNG, cover));
        }

        // hdlr: version and flags, pre_defined, handler type "mdir", reserved ("appl" and two
        // zero words) and an empty name.
        ByteBuffer handler = ByteBuffer.allocate(25);
        // The buffer holds 4 bytes of version and flags, 4 of pre_defined, then "mdir" and "appl",
        // 16 bytes in all. The remaining 9 zero bytes of the 25 are the two zero words and the
        // empty name's terminator.
        handler.putInt(0).putInt(0).put(IsoFile.fourCCtoBytes("mdir")).put(IsoFile.fourCCtoBytes("appl"));
        Atom hdlr = new Atom("hdlr", handler.array());
        Atom ilst = new Atom("ilst", new byte[0], items.toArray(new Box[0]));
        // meta is a full box: version and flags come before its children.
        return new Atom(MetaBox.TYPE, new byte[4], hdlr, ilst);
    }

    private static void addText(List<Box> items, String type, String value) throws IOException {
        if (value != null && !value.isEmpty()) {
            items.add(item(type, DATA_TYPE_UTF8, value.getBytes("UTF-8")));
        }
    }

    /** An ilst item: its one data box holds the value type, a zero locale and the value. */
    private static Atom item(String type, int dataType, byte[] value) {
        ByteBuffer data = ByteBuffer.allocate(8 + value.length);
        // For example, the title "Hi" gives 8 + 2 content bytes, which makes an 18-byte data box
        // with its header.
        data.putInt(dataType).putInt(0).put(value);
        return new Atom(type, new byte[0], new Atom("data", data.array()));
    }

    private static boolean isMovieBeforeMedia(IsoFile isoFile) {
        for (Box box : isoFile.getBoxes()) {
            if (MovieBox.TYPE.equals(box.getType())) return true;
            if (MediaDataBox.TYPE.equals(box.getType())) return false;
        }
        // A file without moov before mdat needs no shift, because only media data after moov
        // moves.
        return false;
    }

    private static void shiftChunkOffsets(MovieBox moov, long sizeChange) {
        List<Box> offsetBoxes = new ArrayList<>();
        offsetBoxes.addAll(Path.<Box>getPaths((Container) moov, "trak/mdia/minf/stbl/stco"));
        offsetBoxes.addAll(Path.<Box>getPaths((Container) moov, "trak/mdia/minf/stbl/co64"));
        for (Box box : offsetBoxes) {
            ChunkOffsetBox chunkOffsets = (ChunkOffsetBox) box;
            // The offsets are copied, changed and set back as a new array.
            long[] offsets = chunkOffsets.getChunkOffsets().clone();
            for (int i = 0; i < offsets.length; i++) {
                // For example, when the new meta makes moov 120 bytes larger, every chunk offset
                // moves 120 bytes later. This covers both 32-bit stco and 64-bit co64 tables.
                offsets[i] += sizeChange;
            }
            chunkOffsets.setChunkOffsets(offsets);
        }
    }

    /** A box written from its own bytes followed by its children. */
    private static class Atom extends BaseBox {
        private final byte[] content;
        private final List<Box> children;

        Atom(String type, byte[] content, Box... children) {
            super(type);
            this.content = content;
            this.children = Arrays.asList(children);
        }

        @Override
        public long getSize() {
            long size = 8 + content.length;
            for (Box child : children) {
                size += child.getSize();
            }
            return size;
        }

        @Override
        public void getBox(WritableByteChannel channel) throws IOException {
            ByteBuffer header = ByteBuffer.allocate(8);
            // The size goes into the 32-bit header field, so an Atom's total size must fit in an
            // int.
            header.putInt((int) getSize()).put(IsoFile.fourCCtoBytes(getType()));
            header.flip();
            writeFully(channel, header);
            writeFully(channel, ByteBuffer.wrap(content));
            for (Box child : children) {
                child.getBox(channel);
            }
        }

        private static void writeFully(WritableByteChannel channel, ByteBuffer buffer) throws IOException {
            // A channel may accept fewer bytes than remain, so the loop repeats until the buffer
            // is empty.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }
    }
}
