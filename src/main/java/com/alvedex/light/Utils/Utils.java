package com.alvedex.light.Utils;

public class Utils {

    /**
     * The document MIME types that are indexed besides PDFs: word-processor, spreadsheet,
     * presentation and plain-text files.
     */
    public static String[] getDocMimeTypes() {
        return new String[]{
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "text/plain"
        };
    }
}
