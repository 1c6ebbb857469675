/*
 * Reads and changes Exchange tasks over WebDAV. getTasks lists the tasks folder and maps each
 * item's properties into ExchangeTaskDTO objects. updateTask writes a DTO back with a PROPPATCH.
 * moveTask moves an item to the deleted folder and falls back to a delete on 401. Each operation
 * builds a new WebdavResource from the connection fields and closes it in a finally block, so the
 * proxy, auth path and certificate setters affect only later calls.
 */
package app.exchange.tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeTaskDTO;
import jec.framework.exchange.methods.DeleteItemMethod;
import jec.framework.exchange.methods.MoveItemMethod;
import jec.framework.exchange.methods.PropPatchMethod;
import jec.framework.util.ExchangeUtils;
import jec.framework.util.TextUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import jec.utils.AppLogger;
import jec.utils.DateUtils;

import org.apache.webdav.lib.WebdavResource;

public class TaskConnector {
    private String baseUrl;
    private String userName;
    private String password;
    /**
     * Used only by moveTask, as the destination folder of a move.
     */
    private String deletedFolderName;
    private String tasksFolderName;
    private String mailbox;
    /**
     * Starts the messages of wrapped exceptions: a dot and the method name follow, then the
     * cause's message with no separator.
     */
    private String appName = "TaskHandler";
    private String prefix;
    private String proxyHost = null;
    /**
     * Passed to createWebdavResource on every operation; setAuthPath replaces it for later calls.
     */
    private String authPath = "/exchweb/bin/auth/owaauth.dll";
    private boolean useProxy = false;
    private boolean ignoreCertificates = false;
    /**
     * getTasks passes this zone to DateUtils.addTimeZoneOffset for each date it reads, and
     * updateTask passes it to DateUtils.fromTimeZone for each date it writes.
     */
    private String timezone;
    private boolean useSsl;
    
    public TaskConnector(String baseUrl, String prefix, String mailbox, String tasksFolderName, String deletedFolderName, String userName, String password, String timezone, boolean useSsl) {
        this.baseUrl = baseUrl;
        this.prefix = prefix;
        this.mailbox = mailbox;
        this.tasksFolderName = tasksFolderName;
        this.deletedFolderName = deletedFolderName;
        this.userName = userName;
        this.password = password;
        this.timezone = timezone;
        this.useSsl = useSsl;
        
        // A fixed mask is printed in place of the password.
        AppLogger.getLogger().debug("============== Connector information ======================");
        AppLogger.getLogger().debug("base URL: " + baseUrl);
        AppLogger.getLogger().debug("userName: " + userName);
        AppLogger.getLogger().debug("password: " + "XXXXXXXX");
        AppLogger.getLogger().debug("prefix: " + prefix);
        AppLogger.getLogger().debug("mailbox: " + mailbox);
        AppLogger.getLogger().debug("tasksFolderName: " + tasksFolderName);
        AppLogger.getLogger().debug("deletedFolderName: " + deletedFolderName);
        AppLogger.getLogger().debug("timezone: " + timezone);
        AppLogger.getLogger().debug("useSSL: " + useSsl);
        AppLogger.getLogger().debug("===========================================================");

       
    }
    
    /**
     * Lists the tasks folder and loads the chosen properties for each item. Hidden items are
     * skipped. An item whose property fetch fails or returns nothing is logged and left out rather
     * than ending the whole listing. A URIException goes to handleUriException, and any other
     * IOException is wrapped with the class and method name.
     */
    public ArrayList getTasks() throws ExchangeGeneralException {
    	String method = "getTasks";
        ArrayList al = new ArrayList();
        HttpClient client = null;
        WebdavResource wdr = null;
        try {
        	wdr = ExchangeUtils.createWebdavResource(baseUrl,prefix,mailbox,tasksFolderName,userName,password, useSsl, useProxy, ignoreCertificates, authPath, proxyHost);
        	
        	AppLogger.getLogger().debug("wdr created " + wdr.getPath());
        	
            // Only the entries returned by this one listing are processed, and the hidden flag is
            // checked before any property request is made.
            WebdavResource[] wdResources = wdr.listWebdavResources();
            Vector propsToGet = new Vector();
            propsToGet.add("urn:schemas:httpmail:subject");
            propsToGet.add("urn:schemas:httpmail:from");
            propsToGet.add("DAV:creationdate");
            propsToGet.add("DAV:getlastmodified");
            propsToGet.add("urn:schemas:httpmail:textdescription");
            propsToGet.add("http://schemas.microsoft.com/exchange/tasks/is_complete");
            propsToGet.add("http://schemas.microsoft.com/exchange/tasks/dtdue");
            propsToGet.add("http://schemas.microsoft.com/exchange/tasks/percentcomplete");
            propsToGet.add("http://schemas.microsoft.com/exchange/tasks/dtstart");
            propsToGet.add("http://schemas.microsoft.com/exchange/tasks/status");
            propsToGet.add("http://schemas.microsoft.com/mapi/priority");
            // The folder resource's session is reused for every item's property request.
            client = wdr.retrieveSessionInstance();
                        
            for (int i = 0; i < wdResources.length; i++) {
                WebdavResource wdRTemp = wdResources[i];
                if (wdRTemp.getIsHidden()) {
                    continue; // we don't deal with hidden objects
                }
                HashMap hm = null;
                String uniqueId = null;
                //Get item properties from Exchange.
                try {
                	uniqueId = ExchangeUtils.resolvePath(wdRTemp.getPath());
                	
                	// The resolved path is URL-encoded only for the request; the unencoded
                	// uniqueId is kept for parseUniqueId. A failure here just logs a warning and
                	// leaves hm null, so the item is skipped below.
                	hm = ExchangeUtils.getProperties(client, ExchangeUtils.encodeUrl(uniqueId), propsToGet);
                	
                } catch (HttpException httpe) {
                	AppLogger.getLogger().warn(httpe.getMessage(), httpe);
                } catch (IOException ioe) {
                	AppLogger.getLogger().warn(ioe.getMessage(), ioe);
                } catch (ExchangeGeneralException e) {
                	AppLogger.getLogger().warn(e.getMessage(), e);
                }
                
                // An empty map is treated like a failed fetch and the item is left out.
                if (hm != null && hm.size() > 0) {
                    ExchangeTaskDTO ei = new ExchangeTaskDTO();
                    ei.setUid(ExchangeUtils.resolvePath(wdRTemp.getPath())); 
                    // Values are looked up by prefixed names such as d:subject, a:creationdate,
                    // e:status and f:priority, not by the full property URIs requested above.
                    ei.setFrom(ExchangeUtils.getPropertyValue(hm, "d:from"));
            		ei.setSubject(ExchangeUtils.getPropertyValue(hm, "d:subject"));
                    ei.setTextDescription(ExchangeUtils.getPropertyValue(hm, "d:textdescription"));
            		// A date that is missing or fails to parse leaves its DTO field unset;
            		// otherwise it is shifted by timezone before storing. The other three dates
            		// follow the same pattern.
            		Date cd = ExchangeUtils.parseDate(ExchangeUtils.getPropertyValue(hm, "a:creationdate"));
        			if (cd != null) {
        				ei.setCreationDate(DateUtils.addTimeZoneOffset(cd, timezone));
        			}
        			Date ld= ExchangeUtils.parseDate(ExchangeUtils.getPropertyValue(hm, "a:getlastmodified"));
        			if (ld != null) {
        				ei.setLastModifiedDate(DateUtils.addTimeZoneOffset(ld, timezone));
        			}
            		ei.setStatus(ExchangeUtils.getPropertyValue(hm, "e:status"));
        			// The literal is compared against the value, so a missing is_complete counts as
        			// not complete. Only the exact string 1 counts as complete.
        			if ("1".equals(ExchangeUtils.getPropertyValue(hm, "e:is_complete"))){
        				ei.setIsCompleted(true);
        			} else {
        				ei.setIsCompleted(false);
        			}
        			ei.setPercentComplete(ExchangeUtils.getPropertyValue(hm, "e:percentcomplete"));
        			
            		Date sd = ExchangeUtils.parseDate(ExchangeUtils.getPropertyValue(hm, "e:dtstart"));
        			if (sd != null) {
        				ei.setStartDate(DateUtils.addTimeZoneOffset(sd, timezone));
        			}
        			Date dd= ExchangeUtils.parseDate(ExchangeUtils.getPropertyValue(hm, "e:dtdue"));
        			if (dd != null) {
        				ei.setDueDate(DateUtils.addTimeZoneOffset(dd, timezone));
        			}
        			ei.setPriority(ExchangeUtils.getPropertyValue(hm, "f:priority"));
                    // Produces the short id that updateTask later places before .EML in the item
                    // URL.
                    ei.setUniqueIdForUrl(parseUniqueId(uniqueId));
                    al.add(ei);
                }
            }
        } catch (URIException e) {
            // If handleUriException returns instead of throwing, the tasks gathered so far are
            // still returned.
            ExchangeUtils.handleUriException(e, null);
        }catch (IOException ioex) {
            // Because no separator is added, the message reads TaskHandler.getTasks followed
            // directly by the IOException's message.
            throw new ExchangeGeneralException(appName + "." + method + ioex.getMessage());
        } finally {
            // Runs on every exit from the try, including the URIException case.
            ExchangeUtils.close(wdr);
        }
        return al;
    }
    
    /**
     * Writes the DTO's fields to the item at the tasks folder URL plus getUniqueIdForUrl() and
     * .EML. Null optional fields are left out of the request. is_complete and the message class
     * are sent every time.
     */
    public void updateTask(ExchangeTaskDTO ei) throws ExchangeGeneralException {
    	String method = "updateTask";
        HttpClient client = null;
        WebdavResource wdr = null;
        try {
        	wdr = ExchangeUtils.createWebdavResource(baseUrl,prefix,mailbox,tasksFolderName,userName,password, useSsl, useProxy, ignoreCertificates, authPath, proxyHost);
        	client = wdr.retrieveSessionInstance();
            int status = 0;
            String prefixStr = "";
            // A null or empty prefix adds no path segment.
            if (prefix != null && prefix.length() > 0) {
                prefixStr = prefix + "/";
            }
            String url = baseUrl + prefixStr + mailbox + "/" + tasksFolderName;
            // Whitespace in the folder path becomes %20, so My Tasks turns into My%20Tasks. The
            // unique id appended next is not rewritten this way.
            url = url.replaceAll("\\s", "%20");
            
            String newItem =  url + "/" + ei.getUniqueIdForUrl() + ".EML";
            PropPatchMethod op = new PropPatchMethod(newItem);
            if (ei.getSubject() != null){
            	op.addProperty("subject", TextUtils.escapeValue(ei.getSubject()), "m", "urn:schemas:httpmail:");
            }
            if (ei.getTextDescription() != null){
            	op.addProperty("textdescription", TextUtils.escapeValue(ei.getTextDescription()), "m", "urn:schemas:httpmail:");
            }
            if (ei.getPriority() != null){
            	op.addProperty("priority", TextUtils.escapeValue(ei.getPriority()), "g", "http://schemas.microsoft.com/mapi/");
            }
            // Sent on every call, so a DTO whose flag is false marks the task not complete.
            op.addProperty("is_complete", TextUtils.toBooleanValue(ei.isCompleted()), "e", "http://schemas.microsoft.com/exchange/tasks/");
            if (ei.getPercentComplete() != null){
            	op.addProperty("percentcomplete", TextUtils.escapeValue(ei.getPercentComplete()), "e", "http://schemas.microsoft.com/exchange/tasks/");
            }
            if (ei.getStatus() != null){
            	try {
            		// Non-numeric text logs a warning and a number outside 0 to 3 is dropped
            		// without a log entry. In both cases the rest of the update is still sent.
            		int stat = Integer.parseInt(ei.getStatus());
            		if (stat >= 0 && stat <= 3){
            			 //only status values 0 to 3 are sent
            			op.addProperty("status", TextUtils.escapeValue(ei.getStatus()), "e", "http://schemas.microsoft.com/exchange/tasks/");
            		}
            	} catch (NumberFormatException e1) {
            		AppLogger.getLogger().warn("cant parse status field, this should be a String value of \"0\" -> \"3\" ");
            	}
            }
            if (ei.getDueDate() != null) {
            	// Both dates pass through DateUtils.fromTimeZone with the timezone field before
            	// formatDate.
            	op.addProperty("dtdue", ExchangeUtils.formatDate(DateUtils.fromTimeZone(ei.getDueDate(),timezone), false), "e", "http://schemas.microsoft.com/exchange/tasks/");
            }
            if (ei.getStartDate() != null) {
            	op.addProperty("dtstart", ExchangeUtils.formatDate(DateUtils.fromTimeZone(ei.getStartDate(),timezone), false), "e", "http://schemas.microsoft.com/exchange/tasks/");
            }
            // Sets the message class to IPM.Task on every update.
            op.addProperty("outlookmessageclass", "IPM.Task", "e", "http://schemas.microsoft.com/exchange/");
            
            // checkStatus decides from the status code returned here whether the update failed.
            status = client.executeMethod(op);
            ExchangeUtils.checkStatus(status, null);
        } catch (URIException e) {
            ExchangeUtils.handleUriException(e, null);
        } catch (IOException ioex) {
            throw new ExchangeGeneralException(appName + "." + method + ioex.getMessage());
        } finally {
            ExchangeUtils.close(wdr);
        }
    }
    private String parseUniqueId(String url){
    	// split treats the folder name as a regular expression, and only the text between its
    	// first and second matches is used.
    	String[] urlPieces = url.split(tasksFolderName);
    	String ret = null;
    	if (urlPieces.length > 1){
    		// For a url ending /Tasks/Meeting.EML with folder Tasks, piece one is /Meeting.EML.
    		// Lowercased and cut at .eml it is /meeting, and dropping the first character gives
    		// meeting. The whole id comes back lowercased. With no match, null is returned and an
    		// error is logged.
    		ret = urlPieces[1].toLowerCase().split("\\.eml")[0];
    		ret = ret.substring(1);
    		AppLogger.getLogger().debug("uniqueID: " + ret);
    	}else {
    		AppLogger.getLogger().error("UniqueIDForUrl is null");
    	}
    	return ret;
    }
    
	/**
	 * Moves the item to the deleted folder and deletes it instead if the move returns 401. The
	 * WebdavResource and all three paths use userName as the mailbox segment, not the mailbox
	 * field.
	 */
	public void moveTask(String taskID) throws ExchangeGeneralException  {
		HttpClient httpClient;

		// Created before the try, so a failure here escapes unwrapped and the finally close does
		// not run.
		WebdavResource wdr = ExchangeUtils.createWebdavResource(baseUrl,prefix,userName,tasksFolderName,userName,password,useSsl, useProxy, ignoreCertificates, authPath, proxyHost);

        // An empty prefix adds no path segment, as in updateTask.
        String prefixStr = prefix != null && prefix.length() > 0 ? prefix + "/" : "";
        // With prefix p, userName u, folders Tasks and Deleted and id 42, the item is baseUrl plus
        // p/u/Tasks/42.EML. The destination is baseUrl plus p/u/Deleted/ and baseUri is
        // /p/u/Tasks. baseUrl is joined with no separator of its own.
        String itemUrl = baseUrl + prefixStr + userName + "/" + tasksFolderName + "/" + taskID + ".EML";
        String destinationUrl = baseUrl + prefixStr + userName + "/" + deletedFolderName + "/";
        String baseUri = "/" + prefixStr + userName +  "/" + tasksFolderName;
        try {
			MoveItemMethod moveMethod = new MoveItemMethod(baseUri, itemUrl, destinationUrl);
			
        	httpClient = wdr.retrieveSessionInstance();
        	httpClient.executeMethod(moveMethod);
        	int statusCode = moveMethod.getStatusCode();
            
            // Only 401 triggers the delete. The delete's status replaces the move's, so
            // checkStatus judges whichever request ran last.
            if (statusCode == 401) { //try to delete the item
                AppLogger.getLogger().warn("failed move trying delete");
                AppLogger.getLogger().warn("trying delete");
                DeleteItemMethod deleteMethod = new DeleteItemMethod(itemUrl);
                httpClient = wdr.retrieveSessionInstance();
                httpClient.executeMethod(deleteMethod);
                statusCode = deleteMethod.getStatusCode();
            }
            ExchangeUtils.checkStatus(statusCode, null);
			
		} catch (HttpRecoverableException hre) {
		    // The more specific exception types are caught first. All three end as
		    // ExchangeGeneralException prefixed TaskHandler.moveTask, and only this branch also
		    // logs a warning.
		    AppLogger.getLogger().warn(hre.getMessage());
		    throw new ExchangeGeneralException(appName + ".moveTask" + hre.getMessage());
		} catch (HttpException e) {
			throw new ExchangeGeneralException(appName + ".moveTask" + e.getMessage());
		} catch (IOException e) {
			throw new ExchangeGeneralException(appName + ".moveTask" + e.getMessage());
		} finally {
			ExchangeUtils.close(wdr);
		}

	}

    /**
     * Like the other setters, this takes effect on the next operation, since each operation builds
     * its WebdavResource from the fields at call time.
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setAuthPath(String authPath) {
        this.authPath = authPath;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public void setIgnoreCertificates(boolean ignoreCertificates) {
        this.ignoreCertificates = ignoreCertificates;
    }
}
