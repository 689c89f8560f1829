package org.quanolin.intellij.community.wigdet.fields.field.type.time;

/**
 * The formats offered for the format value of time fields, each with an example of a time shown
 * in it.
 */
public enum TimeFormatVariant {
    HOURS_MINUTES_SECONDS("HH:mm:ss", "14:05:09"),
    HOURS_MINUTES("HH:mm", "14:05"),
    HOURS("HH", "14"),
    MINUTES_SECONDS("mm:ss", "05:09"),
    MINUTES("mm", "05"),
    SECONDS("ss", "09"),
    HOURS_MINUTES_SECONDS_12("hh:mm:ss A", "02:05:09 PM"),
    HOURS_MINUTES_12("hh:mm A", "02:05 PM"),
    HOURS_12("hh A", "02 PM");

    private final String format;
    private final String example;

    TimeFormatVariant(String format, String example) {
        this.format = format;
        this.example = example;
    }

    /**
     * The text written as the format value in the widget file.
     */
    public String getFormat() {
        return format;
    }

    public String getExample() {
        return example;
    }

}
