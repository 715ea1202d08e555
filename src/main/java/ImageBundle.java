/*
 * Reads images from a bundled resource named "/" plus the id, laid out as a two-byte low-first
 * count, count*2 bytes of offsets, count*2 bytes of sizes, then the image data. It has two modes.
 * loadAll keeps the whole data block in memory for decodeImage. readIndex keeps only the index for
 * readImageData and loadImage, which reopen the resource stream on each call. Each image's bytes
 * are passed to GameView.decryptData before Image.createImage.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageBundle {

	public int resourceId; //图片包资源ID
	
	public short imageCount = 0; //图片数量
	
	public byte offsets[]; //偏移量组
	
	public byte sizes[]; //大小组
	
	//压缩资源后的包数据
	public byte resourceData[] = null;

	public ImageBundle(int id) {
		offsets = null;
		sizes = null; //初始化两个数组
		resourceId = id;
		// For an id of zero or less no index is read, so imageCount stays 0 and every lookup
		// returns null.
		if(resourceId > 0)
			readIndex();
	}

	/**
	 * 释放图片集数据
	 */
	public void release() {
	  if(resourceData != null) {
		resourceData = null;
		offsets = null;
		sizes = null;
		System.gc();
	  }
	}
	
	/**
	 * 读取图片包的索引缩略信息
	 */
	public void readIndex() {
	    DataInputStream is = null;
		StringBuffer uri = new StringBuffer("/");
		uri.append(resourceId);
		try {
		    is = new DataInputStream(this.getClass().getResourceAsStream(uri.toString()));

	        //转换图片数量
	        imageCount = (short) BJGame.toUnsignedShort(
	        		(byte)(is.read() & 0xFF), (byte)(is.read() & 0xFF));
	
		    //读取图片信息偏移/大小数组
	        offsets = new byte[imageCount*2];
	        // Each entry is a two-byte little-endian value, so a count of 3 needs 6 bytes per
	        // array.
	        sizes = new byte[imageCount*2];
	        is.readFully(offsets);
	        is.readFully(sizes);
		    is.close();
		} catch (Exception e) {
		}
		is = null;
	}

	/**
	 * 把资源包读取到内存
	 */
	public void loadAll() {
		// release clears the arrays only if resourceData is set; the index is rebuilt below in
		// either case.
		release(); //先释放之前的内存数据

		StringBuffer uri = new StringBuffer("/");
		uri.append(resourceId);

		byte[] tmp = BJGame.gameView.loadResource(uri.toString());
		if(tmp == null) {
			return;
		}

		int tmplen = tmp.length;
		int doffset = 0;
		
        //转换图片数量
        imageCount = (short) BJGame.toUnsignedShort(tmp[doffset],tmp[doffset+1]);
		doffset += 2;
	    //读取图片信息偏移/大小数组
        offsets = new byte[imageCount*2];
        sizes = new byte[imageCount*2];
		System.arraycopy(tmp, doffset, offsets, 0, imageCount*2);
		doffset += imageCount*2;
		System.arraycopy(tmp, doffset, sizes, 0, imageCount*2);
		doffset += imageCount*2;

		// All bytes after the 2+4*count header are image data, so a count of 3 skips 14 bytes.
		resourceData = new byte[tmplen-doffset];
		System.arraycopy(tmp, doffset, resourceData, 0, resourceData.length);

		tmp = null;
		uri = null;
		System.gc();
	}

	/**
	 * 通过 byte[] 读取图片对象以创建 Image 对象
	 * @param idx
	 * @param yoffset
	 * @return Image
	 */
	public Image decodeImage(int idx, int yoffset) {
		if (idx >= imageCount)
			return null;

		Image tim = null;
		byte cs[] = null;
		try {
			// The offset counts from the start of resourceData, not from the start of the
			// resource.
			int offset = BJGame.toUnsignedShort(offsets[idx*2],offsets[idx*2+1]);
			int size = BJGame.toUnsignedShort(sizes[idx*2],sizes[idx*2+1]);
	
			// The first yoffset bytes are left free for decryptData, and the image bytes are
			// copied in after them.
			cs = new byte[size+yoffset];
			System.arraycopy(resourceData, offset, cs, yoffset, size);
			//反混淆
			BJGame.gameView.decryptData(cs,yoffset);
			
			// Any failure, including an unloaded resourceData, is caught, and null is returned.
			tim = Image.createImage(cs, 0, cs.length); 
			cs = null;
		}catch(Exception e){
		}

		cs = null;
		return tim;

	}

	/**
	 * 获取图片数据
	 * @param idx 图片索引位置
	 * @param yoffset 缓冲区头部预留字节数
	 * @return 图片数据字节数组
	 */
	public byte[] readImageData(int idx, int yoffset) {
		if (idx >= imageCount)
			return null;
		
		//计算图片数据的偏移值 = 索引占用空间值
		int filePos = 2+(imageCount * 4);
	    DataInputStream is = null;

		//读出剪辑数据相对偏移值
		int offset = BJGame.toUnsignedShort(offsets[idx*2],offsets[idx*2+1]);
		//读出剪辑数据块长度
		int size = BJGame.toUnsignedShort(sizes[idx*2],sizes[idx*2+1]);

		//构造资源路径字符串
		StringBuffer uri = new StringBuffer("/");
		uri.append(resourceId);

		byte cs[] = null;
		try {
			//打开资源流并跳到该图片数据处
			is = new DataInputStream(this.getClass().getResourceAsStream(uri.toString()));
			// The stream holds the whole file, so the header length is added to the relative
			// offset.
			is.skipBytes(filePos+offset);
			
			cs = new byte[size+yoffset];
			is.readFully(cs, yoffset, size);
			is.close();
			is = null;
		}catch(Exception e) {
		}

		//反混淆
		BJGame.gameView.decryptData(cs, yoffset);
		uri = null;
		is = null;

		return cs;
	}

	/**
	 * 通过流读取图片对象以创建 Image 对象
	 * @param idx
	 * @return Image
	 */
	public Image loadImage(int idx) {
		System.gc();
		// It reads through the stream, so it works once readIndex has run, without loadAll.
		byte cs[] = readImageData(idx, 19);
		if (cs == null)
			return null;

		Image timg = null;
		try {
			timg = Image.createImage(cs, 0, cs.length); 
		}catch(Exception e) {
			// A failed decode is reported with the resource id and image index, and null is
			// returned.
			BJGame.gameView.showMessage("res_id:"+resourceId+" img:"+idx);
			BJGame.gameView.showMessage(e.toString());
		}

		cs = null;
		System.gc();
		return timg;
	}


}
