package com.melribex.brickguide.entity;

/**
 * One building-instruction PDF of a set, as the PDF query returns it (keys id, description,
 * filename, size, pages). Its page images are fetched by id and page number.
 */
public class ProductPdf {
    public int id;
    public String description = "";
    public String filename = "";
    /**
     * File size in bytes.
     */
    public long size;
    public int pages;

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public int getPages() {
        return pages;
    }
}
