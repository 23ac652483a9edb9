/*
 * Base for boxes that are only written out, never parsed. It keeps the box type given to the
 * constructor and the parent container, and subclasses supply the content. getOffset and parse
 * throw a RuntimeException because such a box is never read from a data source.
 */
package com.velrilin.base;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class BaseBox implements Box {

    private final String type;
    private Container parent;

    @Override
    public Container getParent() {
        return this.parent;
    }

    @Override
    public void setParent(Container parent) {
        this.parent = parent;
    }

    @Override
    public long getOffset() {
        throw new RuntimeException("It's a´write only box");
    }

    @Override
    public void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {
        throw new RuntimeException("It's a´write only box");
    }


    public BaseBox(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return this.type;
    }

}
