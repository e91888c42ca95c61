/*
 * Hello extension for the server name list. The String constructor normalises one host name and
 * prebuilds a full encoding of a single entry, available through getData; write and getTotalLength
 * use only a four-byte empty header. parse reads every entry of a received list, keeps the names
 * whose bytes are all 7-bit, and matchesAny compares those against candidate names without regard
 * to case.
 */
package com.rsa.sslj.handshake;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class ServerNameExtension implements HelloExtension
{
    private final static String UTF8_NAME = "UTF-8";
    private final static byte[] EMPTY_HEADER_BYTES = new byte[] { 0, 0, 0, 0 };
    
    private byte[] encodedData;
    private String[] serverNames;
    
    public ServerNameExtension()
    {
    }
    
    /**
     * A null name leaves encodedData and serverNames null, so getDataLength then reports -1.
     */
    public ServerNameExtension(String name)
    {
        if (name == null)
        {
            return;
        }
        
        // Surrounding whitespace and one trailing dot are stripped, so "host.example. " becomes
        // "host.example".
        name = name.trim();
        if (name.endsWith("."))
        {
            char[] nameBuffer = name.toCharArray();
            name = new String(nameBuffer, 0, name.length() - 1);
        }
        
        byte[] nameBuffer = null;
        try
        {
            nameBuffer = name.getBytes(UTF8_NAME);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
        
        int nameLength = nameBuffer.length;
        // Entry is a type byte, a two-byte length and the name, plus two bytes for the list
        // length; the extension adds four header bytes. Example: a 5-byte name gives entrySize 10
        // and a 14-byte buffer with list length 8, which assumes writeVector16 prefixes the name
        // with a two-byte length.
        int entrySize = nameLength + 5;
        int extensionDataSize = entrySize + 4;
        
        ByteBuffer buffer = ByteBuffer.allocate(extensionDataSize);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        MessageCodec.writeUint16(buffer, entrySize);
        MessageCodec.writeUint16(buffer, entrySize - 2);
        buffer.put((byte) 0);
        MessageCodec.writeVector16(buffer, nameBuffer);
        
        encodedData = buffer.array();
        serverNames = new String[] { name };
    }
    
    /**
     * Tests the high bit of each byte; an empty array counts as ASCII.
     */
    private boolean isAscii(byte[] input)
    {
        for (int i = 0; i < input.length; ++i)
        {
            if ((input[i] & 0x80) == 0x80)
            {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public void write(ByteBuffer output)
    {
        // Emits only the fixed four-byte header, never encodedData, which keeps it in step with
        // getTotalLength.
        output.put(EMPTY_HEADER_BYTES);
    }
    
    @Override
    public void parse(byte[] input)
    {
        int size = input.length;
        ByteBuffer buffer = ByteBuffer.wrap(input);
        // The list length prefix is skipped and not checked; index starts at 2 to account for it.
        MessageCodec.readUint16(buffer);
        List nameList = new ArrayList();
        
        int index = 2;
        // Each pass consumes a type byte, a two-byte length and that many name bytes, whatever the
        // type value; a length running past the input makes buffer.get throw
        // BufferUnderflowException.
        while (index < size)
        {
            // name type
            buffer.get();
            
            index++;
            int nameSize = MessageCodec.readUint16(buffer);
            index += 2;
            byte[] nameBuffer = new byte[nameSize];
            buffer.get(nameBuffer, 0, nameSize);
            index += nameSize;
            
            // Names with any byte at or above 0x80 are dropped silently rather than rejected.
            if (isAscii(nameBuffer))
            {
                try
                {
                    String name = new String(nameBuffer, UTF8_NAME);
                    nameList.add(name);
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        
        // index can only differ from size when the last entry stops part-way; that case fails with
        // code 50.
        if (index != size)
        {
            throw new SslErrorException(50);
        }
        
        serverNames = (String[])nameList.toArray(new String[nameList.size()]);
    }
    
    /**
     * Nested scan returns at the first case-insensitive match; an empty serverNames or names array
     * yields false.
     */
    public boolean matchesAny(String[] names)
    {
        for (int i = 0; i < serverNames.length; i++)
        {
            for (int j = 0; j < names.length; j++)
            {
                if (serverNames[i].equalsIgnoreCase(names[j]))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public String[] getServerNames()
    {
        return serverNames;
    }
    
    @Override
    public byte[] getData()
    {
        return encodedData;
    }
    
    @Override
    public ExtensionType getType()
    {
        return ExtensionType.SERVER_NAME;
    }
    
    @Override
    public int getDataLength()
    {
        return (encodedData != null) ? encodedData.length : -1;
    }
    
    @Override
    public int getTotalLength()
    {
        return EMPTY_HEADER_BYTES.length;
    }
}
