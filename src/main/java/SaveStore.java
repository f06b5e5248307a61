/*
 * Holds one 2493-byte save block in record 1 of a record store: the constructor loads it and flush
 * writes it back, and every failure is swallowed. Fields are addressed by packed int refs, with
 * the byte offset in the low 16 bits, a count in bits 16–27, and bytes per item in bits 28–30.
 * read and write store each item little-endian.
 */
import javax.microedition.rms.RecordStore;

public final class SaveStore 
{
    private int recordIndex;
    private byte[] data = new byte[ 2493 ];
     
    // 读取档案
    public SaveStore()
    {
        recordIndex = 1;
        load();
    }
    
    public final void flush()
    {
        RecordStore rs = null;
        try{rs = RecordStore.openRecordStore( "xasg3_v14", true );}catch( Exception e ){}
        if( rs == null )
            return;

        try{ rs.setRecord( recordIndex, data, 0, data.length );}catch( Exception e ){}

        try
        {
            if( rs != null )
                rs.closeRecordStore();
        }
        catch( Exception e ){}
    }
    private void load()
    {
        RecordStore rs = null;
        try{rs = RecordStore.openRecordStore( "xasg3_v14", true );}catch( Exception e ){}
        if( rs == null )
            return;

        try
        {
            if( rs.getNumRecords() == 0 )
            {
                data=new byte[2493];
                // In an empty store the zero-filled block becomes the first record, which is the
                // recordIndex 1 that later reads and writes use.
                rs.addRecord( data, 0, 2493 );
            }
            else 
            {
                data = rs.getRecord( recordIndex );
            }			
        }
        catch( Exception e ){ data = new byte[ 2493 ]; }

        try
        {
            if( rs != null )
                rs.closeRecordStore();
        }
        catch( Exception e ){}
    }

	// 获取n
	public static int sizeOf(int ref) {
		return (ref>>16)&0xFFF;
	}
	
	// 获取每项字节数
	private static int extractType(int ref) {
		return (ref>>28)&0x7;
	}
	
	// 获取偏移
	private static int extractOffset(int ref)
	{
		return ref & 0x0000FFFF;
	}

	// 获取对应位置数据
	public final byte recordExists(int ref)
	{
		int offset = extractOffset(ref);
		// Returns the raw byte at the ref's offset, or 0 when the offset is past the block.
		if (offset < data.length)
			return data[offset];
		else return 0;
	}

	// 读取数据
	public final int read(int ref, int index)
	{
		int value = 0;
		int type = extractType(ref);
		int start = extractOffset(ref);
		// Example: with 2 bytes per item, offset 100 and index 3, start is 106 and the value is
		// data[106] + data[107]<<8.
		if ((start = (start + type * index)) >= 2493)
			return 0;
		for(int i = start, j = 0; i < 2493 && j < type; ++i, ++j) {
			value += (data[i] & 0xFF) << (j << 3);
		}
		return value;
	}

	// 写入数据
	public final void write( int value, int ref, int index )
	{
		int type = extractType( ref );
		int start = extractOffset( ref );
		if( ( start = ( start + type*index ) ) >= 2493 )
			return;
		for( int i=start, j=0;  i<2493 && j<type; i++, j++ ) 
		{
			data[i] = ( byte )( value&0xFF );
			// Only the low type*8 bits are kept, so larger values are truncated.
			value >>= 8;
		}
	}
}
