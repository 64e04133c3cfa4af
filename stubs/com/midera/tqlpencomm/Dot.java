// Stand-in for the pen SDK's Dot (com.midera.tqlpencomm), which no registry serves: one sampled
// point of a stroke (page ids, integer and fractional coordinates, force, angle, time, kind).
package com.midera.tqlpencomm;

public class Dot {
    public enum DotType {
        PEN_DOWN,
        PEN_MOVE,
        PEN_UP
    }

    public int Counter;
    public int SectionID;
    public int OwnerID;
    public int BookID;
    public int PageID;
    public int x;
    public int y;
    public int fx;
    public int fy;
    public int force;
    public int angle;
    public long timelong;
    public DotType type;

    @Override
    public String toString() {
        return "Dot{Counter=" + Counter + ", SectionID=" + SectionID + ", OwnerID=" + OwnerID
                + ", BookID=" + BookID + ", PageID=" + PageID + ", x=" + x + "." + fx + ", y=" + y + "." + fy
                + ", force=" + force + ", angle=" + angle + ", timelong=" + timelong + ", type=" + type + "}";
    }
}
