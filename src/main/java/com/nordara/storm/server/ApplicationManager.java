/*
 * Keeps a static registry of IApplication instances keyed by name. initialize builds one entry per
 * configured application setting, and add, get, remove and getAsArray then work on that map under
 * one shared lock. initialize must run first, because it creates the map the other methods read. A
 * separate counter tracks how many applications have been created.
 */
package com.nordara.storm.server;

import com.nordara.storm.Config;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.streaming.applications.CloudOriginApplication;
import com.nordara.storm.streaming.applications.EdgeApplication;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.LiveApplication;
import com.nordara.storm.streaming.applications.OriginApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The central manager of Storm applications
 */
public final class ApplicationManager
{

	private static HashMap<String,IApplication> applicationList;
	private static Logger logger;
	/**
	 * Counts every settings entry seen by initialize, including CLOUD_EDGE and unknown types that
	 * produce no application, plus each successful add; remove never decrements it.
	 */
	private static AtomicInteger createdApplications=new AtomicInteger(0);
	private static Object synchObject=new Object();
	
	
	public static void initialize()
	{
		logger=LogManager.getLogger(ApplicationManager.class);
		logger.info("ApplicationManager is ready, creating applications...");
		applicationList=new HashMap<>();

		ArrayList<ApplicationSettings> list=Config.getApplicationList();
		for(int i=0;i<list.size();i++)
		{
			createdApplications.incrementAndGet();
			IApplication app=null;
			// A CLOUD_EDGE setting leaves app null, so it adds nothing to the registry; if two
			// settings give the same name, the later put replaces the earlier one.
			switch(list.get(i).getType())
			{
				case LIVE: 
				{
					app=new LiveApplication(list.get(i));
					break;
				}
				case EDGE: 
				{
					app=new EdgeApplication(list.get(i));
					break;
				}
				case ORIGIN: 
				{
					app=new OriginApplication(list.get(i));
					break;
				}
				case CLOUD_EDGE:
				{
					break;
				}
				case CLOUD_ORIGIN: 
				{
					app=new CloudOriginApplication(list.get(i));
					break;
				}
				default: logger.warn("Unknown app-type!");
			}//end switch
			
			if(app!=null)
			{
				applicationList.put(app.getName(), app);
			}
			
		}//end for i
		
		logger.info("All applications are now in place");

	}
	
	public static boolean add(IApplication app)
	{
		boolean isSuccessful=false;
		String applicationName=app.getName();
		synchronized(synchObject)
		{
			// Names are unique: a second add with an existing name returns false and leaves both
			// the map and the counter unchanged.
			if(applicationList.get(applicationName)==null)
			{
				createdApplications.incrementAndGet();
				applicationList.put(applicationName, app);
				isSuccessful=true;
			}
			else
			{
				isSuccessful=false;
			}
		}
		
		return isSuccessful;
	}
	
	public static IApplication get(String applicationName)
	{
		synchronized(synchObject)
		{
			return applicationList.get(applicationName);
		}
	}
	
	public static boolean remove(String applicationName)
	{
		boolean isSuccessful=false;
		synchronized(synchObject)
		{
			IApplication app=applicationList.get(applicationName);
			if(app!=null)
			{
				// The application is told to delete itself before its entry is dropped, both while
				// holding the lock, so a concurrent get waits and then finds nothing.
				app.delete();
				applicationList.remove(applicationName);
				isSuccessful=true;
			}
			else
			{
				isSuccessful=false;
			}
		}
		
		return isSuccessful;
	}
	
	public static IApplication[] getAsArray()
	{
		synchronized(synchObject)
		{
			// Returns a snapshot array, so callers can iterate without the lock while others add
			// or remove.
			return applicationList.values().toArray(new IApplication[0]);
		}
	}
	
	public static int getTotalApplicationsCreated()
	{
		return createdApplications.get();
	}
	
	
	public static void shutdown()
	{

	}
}
