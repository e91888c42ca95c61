package com.rsa.mfasecuridlib.internal;

import base.common.util.text.StringUtils;

public class TokenSegmentReader implements ImportConstants
{
    //Get total length of the first six fields
    public static int totalSegmentLength()
    {
        int result = 0;
        for (int i = 0; i <= 5; ++i)
        {
            result += FIELD_WIDTHS[i];
        }

        return result;
    }

    //Get the starting position of the given segment
    public static int segmentOffset(int segment)
    {
        //Segment 19 lies behind the first six fields and 176 further bytes
        if (segment == 19)
        {
            return totalSegmentLength() + 176;
        }

        int position = 0;
        for (int i = 0; i < segment; ++i)
        {
            position += FIELD_WIDTHS[i];
        }

        return position;
    }

    //When parsing a raw payload, we use this functin to read a field's value
    public static String readSegment(byte[] clear, int segment, int length)
    {
        int sourceIndex;

        //First decide the starting position
        if (segment >= 6)
        {
            sourceIndex = segmentOffset(segment);
        }
        else if (segment > 19)
        {
            sourceIndex = -1;
        }
        else if (segment == 19 || segment == 6)
        {
            sourceIndex = totalSegmentLength() + 176;
        }
        else
        {
            sourceIndex = 0;
            for (int i = 0; i < segment; ++i)
            {
                sourceIndex += FIELD_WIDTHS[i];
            }
        }

        byte[] temp = new byte[length];
        System.arraycopy(clear, sourceIndex, temp, 0, length);

        //Append each byte to the resulting string
        String value ="";
        for (int i = 0; i < length; ++i)
        {
            value = StringUtils.appendByte(value, temp[i]);
        }

        return value;

    }


    //Offset of a segment counted from segment 6
    //for segments above 19, return -1
    public static int payloadOffset(int segment)
    {
        if (segment > 19)
        {
            return -1;
        }

        int position = 0;
        for (int i = 6; i < segment; ++i)
        {
            position += FIELD_WIDTHS[i];
        }

        return position;
    }
}
