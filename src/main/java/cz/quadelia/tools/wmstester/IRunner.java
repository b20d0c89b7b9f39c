/*
 * Configures a Runnable before it runs: setURL, with or without login and password, can fail with
 * I/O or GeoTools service errors, while the other setters fix loops, delay, image size, format and
 * logging.
 */
package cz.quadelia.tools.wmstester;

import java.io.IOException;

import org.geotools.ows.ServiceException;

public interface IRunner extends Runnable {
    
    public void setURL(String url) throws IOException, ServiceException;
    public void setURL(String url, String login, String passwd) throws IOException, ServiceException;
    
    public void setLoopCount(int loopCount);
    
    public void setDelay(int delay);
    
    public void setHeight(int height);
    
    public void setWidth(int width);
    
    public void setFormat(String format);
        
    public void setLog(int log);

    
}
