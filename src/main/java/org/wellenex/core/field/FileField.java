package org.wellenex.core.field;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiyFieldException;
import org.wellenex.core.res.Locale;
import org.wellenex.util.Fn;
import org.wellenex.util.Fs;
import org.wellenex.util.Txt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>FileField is the entity file object.</p>
 * <p>FileField 为实体附件文件对象</p>
 */
public class FileField extends Field {

    /**
     * FileField 构造方法
     * @param lowerName 文件夹名称
     */
    public FileField(String lowerName){
    	// The name must match the pattern and must not be a reserved device name. It becomes the
    	// folder name on disk, so both rules keep it usable as a directory.
    	Txt t = new Txt( lowerName );
    	if ( !t.test("^[a-zA-Z-_]+[a-zA-Z0-9-_]*$")
            || Fn.contains(FileField.denyFileNames, lowerName) ) {
    		throw new JDiyFieldException(Locale.DBG.getString("EE0022"));
    	}
    	this.name = lowerName;
    }
    
    /**
     * 设置字段归属实体的主键值
     * @param id 附件所属主实体主键值
     */
    public void setId(String id) { this.id = id; }

    /**
     * 设置实体文件存储的主目录路径
     * @param dataPath 附件实体文件主目录路径
     */
    public void setDataPath(String dataPath) { this.dataPath = dataPath; }
    
    /**
     * <p>Add file to this file field.</p>
     * <p>向此附件字段内添加文件</p>
     * @param f 添加的文件
     * @return FileField
     */
    public FileField addFile(File f){
    	// Adding keeps the stored files, because clean stays false.
    	if (  this.newFiles==null ) this.newFiles = new ArrayList<File>();
    	this.newFiles.add( f );
    	return this;
    }

    /**
     * <p>Set a new file to this file field.</p>
     * <p>向此附件字段里设置新文件</p>
     * @param file  file 要设置的新文件
     * @return FileField
     */
    public FileField setNewFile(File file){
    	// Replacing sets clean, so toPersist wipes the field's folder and getFiles skips stored
    	// files. Any files queued by addFile are dropped.
    	this.clean = true;
    	this.newFile = file; this.newFiles = null;
        return this;
    }

    /**
     * <p>Get the relative path name of the available files in the field and apply it to the field data.</p>
     * <p>获取可用附件文件的相对路径名称（附件字段通常存储的内容）</p>
     * @return 附件文件的相对路径名称
     */
    public String getF(){
        // Returns only the first accepted regular file, in whatever order listFiles gives. The
        // bucket is the last character of id, so id "1025" with field "photo" gives
        // "JDiy_data/entity/5/1025/photo/a.jpg". A null or empty id throws.
        if (this.dir==null) return null;
        File[] ls; if ((ls=this.dir.listFiles(new FileFilter())) == null ) return null;
        for ( File f : ls ) {
            if ( f!=null && f.exists() && f.isFile() )
                return String.format("JDiy_data/entity/%s/%s/%s/%s",
                        this.id.substring(this.id.length()-1), this.id, this.name, f.getName());
        }
        return null;
    }

    /**
     * <p>Get relative path name array of available file in the field.</p>
     * <p>获取字段内可用附件文件相对路径名称数组</p>
     * @return 附件文件相对路径数组
     */
    public String[] getFs(){
    	// Lists every accepted entry in the stored folder, with no isFile check. Pending new files
    	// are not included.
    	String idPath = String.format("JDiy_data/entity/%s/%s/",
                this.id.substring(this.id.length()-1), this.id );
    	List<String> fs = new ArrayList<String>();
    	if ( this.dir!=null && this.dir.exists() ) {
    		for (File pf:this.dir.listFiles(new FileFilter())) {
    			fs.add( idPath+this.name+"/"+pf.getName() );
    		}
    	}
    	return fs.toArray(new String[fs.size()]);
    }

    /**
     * Get available files from this field.
     * 获取此字段内可用的附件文件
     * @return File 附件文件
     */
    public File getFile(){
    	// A pending replacement file wins over stored files. Files queued by addFile are ignored
    	// here.
    	if ( this.newFile != null && this.newFile.exists() ) return this.newFile;
        if (this.dir==null) return null;
        File[] ls; if ((ls=this.dir.listFiles(new FileFilter())) == null ) return null;
        for ( File f : ls ) {
        	if ( f!=null && f.exists() && f.isFile() ) return f;
        }
    	return null;
    }

    /**
     * Get available files from this field.
     * 获取此字段内可用的所有附件文件
     * @return File[] 附件文件数组
     */
    public File[] getFiles(){
        // Order is the replacement file, then the queued files, then the stored files unless clean
        // is set. Queued files are not checked for existence.
        List<File> fs = new ArrayList<File>();
    	if ( newFile != null && newFile.exists() ) fs.add(this.newFile);
    	if ( newFiles != null ) fs.addAll( this.newFiles );
    	if ( !this.clean
                && this.dir!=null && this.dir.exists() )
            Collections.addAll(fs, dir.listFiles( new FileFilter()) );
        return fs.toArray(new File[fs.size()]);
    }

    public void toPersist() {
    	// Same layout as the relative paths: dataPath/entity/<last char of id>/<id>.
    	String path = this.dataPath +File.separator+ "entity" +File.separator+ id.substring(id.length()-1) +File.separator+ id;
    	// 清除原有数据
    	if ( this.clean ) {
			File f = new File( path+File.separator+ this.getName() );
    		if ( f.exists() ) {
    			log.info( Locale.DBG.getString("II0016"), f.getPath() );
    			Fs.delAll( f );
    		}
    	}
    	String fdPath = path+File.separator+ this.getName() +File.separator;
        // Created before saving so the copies have a target. delEmpty below removes it again if
        // nothing was saved.
        new File(fdPath).mkdirs();
    	if ( this.newFile != null ) saveFile(fdPath, newFile);
    	if ( this.newFiles != null ) {
            for ( File f : this.newFiles )
                saveFile(fdPath, f);
    	}
    	// 清除无意义的空目录
    	Fs.delEmpty(fdPath);
    }

    /**
     * Load all file fields corresponding to Rs from file system.
     * @param rs data row
     * @param dataPath file data storage root directory
     * @return collection of all loaded file fields
     */
    public static Map<String, FileField> fileLoad(Rs rs, String dataPath) {
        Map<String, FileField> map = new HashMap<String, FileField>();
        // Without a data path, primary key or non-empty id there are no files, so an empty map is
        // returned. Composite keys throw only after these checks pass.
        if (dataPath==null) return map;
        String[] PK; if ( (PK=rs.getPK()) == null ) return map;
        String  id;  if ( "".equals(id=rs.get(PK[0])) ) return map;
        if ( PK.length > 1 ) {
            throw new JDiyFieldException(Locale.DBG.getString("EE0027"));
        }
        String path = dataPath +File.separator+ "entity" +File.separator+
                id.substring(id.length()-1) +File.separator+ id;
        // 初始化直属合适目录的 fields
        File[] fs = new File(path).listFiles(new FileFilter());
        if ( fs == null || fs.length <= 0 ) return map;
        for ( File f : fs ) {
        	// Each subdirectory becomes a field. Its lowercased name must pass the constructor
        	// check, or loading throws.
        	if ( f.isDirectory() ) {
                FileField ffd = map.get( f.getName().toLowerCase() );
        		if ( ffd == null ) ffd = new FileField( f.getName().toLowerCase() );
        		ffd.dir = f; ffd.id = id; ffd.dataPath = dataPath;
        		map.put( f.getName().toLowerCase(), ffd );
        	}
        }
        return map;
    }

    /**
     * Save file, if the file name exists, add (n), n increases from 1 to the end
     * @param fdPath field storage path
     * @param file new attachment file uploaded
     */
    private static void saveFile(String fdPath,
            File file) {
        // A missing source file aborts with an exception before anything is copied.
        if ( !file.exists() ) {
            throw new JDiyFieldException(Locale.DBG.getString("EE0006"),
                    file.getPath());
        }
        File newf;
    	if ( ! (newf = new File( fdPath+file.getName())).exists() ) {
        	log.info( Locale.DBG.getString("II0014"), newf.getPath() );
        	Fs.copyAs( file, newf, true );
    	} else {
    		// Splits at the first dot, so "a.tar.gz" becomes "a(1).tar.gz" on a clash. A name
    		// without a dot gains ".zlt" only when it is renamed.
    		int j = file.getName().indexOf(".");
    		String fn, ext;
    		if ( j == -1 ) {
    			fn = file.getName(); ext = ".zlt";
    		} else {
    			fn = file.getName().substring(0, j); ext = file.getName().substring(j);
    		}
    		int sub = 0;
    		while( (newf = new File( fdPath+fn+"("+(++sub)+")"+ext)).exists() );
        	log.info( Locale.DBG.getString("II0014"), newf.getPath() );
        	Fs.copyAs( file, newf, true );
    	}
    	// 如果是临时目录内文件，删除文件
        if ( file.getParent().replaceAll("\\\\", "/").endsWith("JDiy_data/temp") )
        	Fs.delAll(file);
    }

    private File newFile=null; private List<File> newFiles=null;
    private File dir=null;
    private String id, dataPath;
    private boolean clean=false;
    
    static final Logger log = LoggerFactory.getLogger( FileField.class );

    /**
     * Device names reserved on Windows, which cannot be used as folder names there.
     */
    private static String[] denyFileNames = new String[]{"aux", "con", "prn", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"};

}
