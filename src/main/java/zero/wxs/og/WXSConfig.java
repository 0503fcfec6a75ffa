/*
 * Reads WXS grid settings from the global context and from an optional collective properties file,
 * and finds this host's IP addresses so that it can pick which configured catalog server runs
 * here. The static initializers run once at class load. The first records whether the storage zone
 * is file-backed and loads the properties file. The second derives the super-user grid-access
 * override from those properties. Local IPs come from Bedrock appliance interfaces on Bedrock and
 * from JRE network interfaces otherwise. IPv6 addresses are bracketed so they compare equal to
 * catalog server hostName entries, and the catalog lookups match those strings against hostName
 * and return serverName.
 */
package zero.wxs.og;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.BedrockUtils;
import com.ibm.bedrock.appliance.EthernetInterfaceStatus;
import com.ibm.bedrock.appliance.EthernetInterfaces;
import com.ibm.bedrock.config.ArrayValue;
import com.ibm.bedrock.config.ServiceUtils;
import com.ibm.bedrock.config.SimpleValue;
import com.ibm.bedrock.config.StructValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class WXSConfig {
	private static final String CLASS_NAME = WXSConfig.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * True only when the storage persister is exactly GCFileStore; getCatalogServers uses it to
	 * decide whether the /storage zone may be consulted.
	 */
	protected static boolean isStorageZoneLocal = false;
	
	private static final String SUPER_USER_GRID_ACCESS_KEY = "superUserGridAccess";
	/**
	 * Stays null when the properties file is unreadable, so every reader of it checks for null
	 * first.
	 */
	protected static Properties collectiveProperties = null;
	
	static {
		// Read once at class load; a different persister class, or none, leaves the storage zone
		// treated as non-local.
		String storageZoneClassName =  ((Map<String, String>) GlobalContext.zget("/config/zonePersisters")).get("storage");
		if(storageZoneClassName != null && storageZoneClassName.equals("zero.core.context.zones.GCFileStore")){
			isStorageZoneLocal = true;
		}
		
		// Must run before the next static block, because Java runs static initializers in textual
		// order and that block reads collectiveProperties.
		collectiveProperties = loadCollectiveProperties();
	}
	
	/**
	 * Three states: null means no runtime choice has been made, and allowSuperUserGridAccess then
	 * defaults to true.
	 */
	private static Boolean adminGridAccess = null;
	
	/**
	 * Fixed at class load from the properties file; nothing in this class changes it afterwards.
	 */
	private static boolean disableSuperUserGridAccessFromPropSet = false; 
	
	static {
		String superUserGridAccessVal = null;
		
		if (collectiveProperties != null) {
			superUserGridAccessVal = collectiveProperties.getProperty(SUPER_USER_GRID_ACCESS_KEY);
		}
		
		// Only a case-insensitive "false" disables access: "FALSE" sets the flag, while "no", any
		// other value or a missing key leaves it false.
		disableSuperUserGridAccessFromPropSet = ((superUserGridAccessVal != null) && superUserGridAccessVal.equalsIgnoreCase("false"));
	}
	
	/**
	 * Runtime toggle; it has no effect while the properties file has disabled access.
	 */
	public static void enableSuperUserGridAccess() {
		adminGridAccess = Boolean.TRUE;
 	}
 	
 	public static void disableSuperUserGridAccess() {
 		adminGridAccess = Boolean.FALSE;
 	}
 	
 	@SuppressWarnings("unchecked")
 	public static List<Map<String, String>> getCatalogServers() {
 		// The /config value wins; the /storage zone is read only when that is absent and the
 		// storage zone is local, and the result is null if neither holds a list.
 		List<Map<String, String>> strg =  (List<Map<String,String>>)GlobalContext.zget("/config/wxs/catalogServers", null);
 		String methodName = "getCatalogServers";
 		if(isStorageZoneLocal && strg == null ){
 	 		strg = (List<Map<String,String>>)GlobalContext.zget("/storage/wxs/catalogServers", strg);
 	 		
 		}
 		return strg;
	}
 	
 	/**
	 * Returns the configured catalog server name, or else the name of the catalog
	 * server whose host name matches one of the local interface addresses.
	 * 
	 * @return the local catalog server name, or null if none is found
	 */
	public static String getlocalCatalogServerName(){
		String myCatalogServerName = (String) GlobalContext.zget("/config/wxs/myCatalogServer");
		// An explicitly configured name is returned as is; otherwise the name is found by matching
		// live interface addresses through the one-argument overload.
		if(myCatalogServerName == null){
			List<Map<String, String>> catalogServers = getCatalogServers();
			if(catalogServers != null){
				myCatalogServerName = getlocalCatalogServerName(catalogServers);
			}
		}
		return myCatalogServerName;
	}
 	
 	public static Properties getCollectiveProperties() {
 		return collectiveProperties;
 	}
 	
 	private static Properties loadCollectiveProperties() {
 		String methodName = "loadCollectiveProperties";
 		Properties props = null;
 		// Fixed path; a missing or unreadable file yields null rather than an empty Properties.
 		File collectiveConfigFile = new File("/etc/xc10_collective.properties");
		if(collectiveConfigFile.canRead()){
			if(logger.isLoggable(Level.INFO)){
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Found collective properties file at:{0}", new Object[] {collectiveConfigFile.getAbsolutePath()});
			}
			props = new Properties();

			FileReader reader = null;
			
			try{
				reader = new FileReader(collectiveConfigFile);
				// On a read failure the stack trace is printed and the Properties object, possibly
				// empty or partly loaded, is still returned.
				props.load(reader);
			}
			catch (FileNotFoundException e){
				e.printStackTrace();
			}
			catch (IOException e){
				e.printStackTrace();
			}
			finally{
				// Closed in finally so the reader is released whether load succeeded or threw.
				if (reader != null){
					try {
						reader.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}	
		}
		
		return props;
 	}
 	
 	public static boolean isDisableSuperUserGridAccessFromPropSet() {
 		return disableSuperUserGridAccessFromPropSet;
 	}
 	
 	/**
 	 * Precedence: the property-file disable first, then the runtime toggle, then a default of
 	 * true.
 	 */
 	public static boolean allowSuperUserGridAccess() {
 		if (disableSuperUserGridAccessFromPropSet) {
 			return false;
 		}
 		
 		if (adminGridAccess != null) {
 			return adminGridAccess.booleanValue();
 		}
 		
 		return true;
 	}
 	
 	/**
 	 * The iface map comes from Bedrock; the interface is private only when its userdata JSON holds
 	 * a private_ip string that parses as true, case-insensitively. Undecodable userdata is logged
 	 * and treated as not private.
 	 */
 	public static boolean isPrivate(Map<String, String> iface) {
		String methodName = "isPrivate";
		boolean _isPrivate = false;
		String userData = iface.get("userdata");
		Object obj = null;
		if (userData != null) {
			try {
				obj = Json.decode(userData);
				
			}
			catch (IOException e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "Unable to decode userdata {0} into JSON", new Object[] {userData}, e);
			}
			
			if (obj != null && obj instanceof Map) {				
				String isPrivate = (String)((Map)obj).get("private_ip");
				if (isPrivate != null && Boolean.parseBoolean(isPrivate) ) {
					_isPrivate = true;
					if(logger.isLoggable(Level.INFO)){
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "{0} is private. skipping", new Object[] {iface});
					}
				}
			}			
		}
		return _isPrivate;
	}
 	
 	/**
 	 * Compares the given string with each comma-separated entry of the private.adapters property,
 	 * trimming both sides, so "eth1, eth2" matches "eth2". getLocalIPsJRE passes interface names
 	 * here.
 	 */
 	protected static boolean isPrivate(String ipAddress) {
		if( collectiveProperties != null ) {
			String privateIPs = collectiveProperties.getProperty("private.adapters");
			if( privateIPs != null && privateIPs.length() > 0) {
				String[] arrPrivateIPs = privateIPs.split(",");
				if(arrPrivateIPs != null && arrPrivateIPs.length > 0) {
					for (int i=0;i<arrPrivateIPs.length;i++) {
						if (arrPrivateIPs[i].trim().equals(ipAddress.trim())) {
							if (logger.isLoggable(Level.INFO)) {
								LogHelper.log(logger, Level.INFO, CLASS_NAME, "isPrivate", "found matching private ip, {0}, in collective Properties with property private.adapters: {1}", new Object[] {ipAddress, privateIPs});
							}
							return true;
						}
					}
				}
			}
		}
		 return false;
	}
 	
 	protected static List<String> getLocalIPsFromBR() {
 		return getLocalIPsFromBR(false);
 	}
 	
 	/**
 	 * Returns null when not running on Bedrock, and callers use that null to fall back to JRE
 	 * discovery. On Bedrock the list is non-null, though possibly empty.
 	 */
 	protected static List<String> getLocalIPsFromBR(boolean getPrivate) {
 		String methodName = "getLocalIPsFromBR"; 
 		
 		List<String> ips = null;
 	        	        
 	    	// Check to see if we are running on a Bedrock build.
		boolean isBedrock = BedrockUtils.isBedrock();		
		if( isBedrock ) {
			//Get the list of ips from bedrock for this instance.
			ips = new ArrayList<String>();
			
			if(logger.isLoggable(Level.INFO)){
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Running in bedrock enabled appliance, getting IPs");
			}
			Map<String,String>[] interfaces = null;
			try {
				
				// Aggregate interfaces are handled first, so their addresses come before those of
				// regular interfaces in the result.
				EthernetInterfaceStatus aggregateNICs[] = EthernetInterfaces.getAggregateInterfaceStatuses();
				// Before processing the regular interfaces add the aggregated NICs
				if(aggregateNICs != null && aggregateNICs.length > 0){
					if(logger.isLoggable(Level.INFO)){
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "{0} Aggregate Interfaces exist,4", new Object[] {Integer.valueOf(aggregateNICs.length)});
					}
					for(EthernetInterfaceStatus aggregateNIC : aggregateNICs){
						if(aggregateNIC == null || ! aggregateNIC.isEnabled()){
							continue;
						}
						// Reads this aggregate's configuration object from the "default" domain;
						// only the first entry of its address array is used.
						StructValue aggregateConfig = (StructValue) ServiceUtils.createServiceUtils().queryObject("default", "aggregate-interface", aggregateNIC.getName());
						if (aggregateConfig != null) {
	                        StructValue ipv = (StructValue) aggregateConfig.get("ip");
	                        if(ipv != null) {
	                              ArrayValue av = (ArrayValue) ipv.get("address");
	                              if (av != null) {
	                                    SimpleValue sv = (SimpleValue) av.get(0);
	                                    if (sv != null) {
	                                          String ip = sv.getValue();
	                                          if (ip != null) {
	                                                int index = ip.indexOf("/");
	                                                if (index > 0) {
	                                                      ip = ip.substring(0, index);
	                                                }
	                                                
	      										// A colon marks IPv6, so "fd00::5" becomes
	      										// "[fd00::5]", matching the bracketed hostName form.
	      										if (ip.indexOf(":") != -1) {
	    											ip = "[" + ip + "]";
	    										}
	                                                ips.add(ip);
	                                                
	                                                if(logger.isLoggable(Level.INFO)){
	                                                	LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "added {0} from Aggregate Interface {1} ", new Object[] {ip, aggregateNIC.getName()});
	                                                }
	                                                
	                                          }
	                                    }
	                              }
	                        }
	                  } else {
	                        /* No configuration was found for this aggregate interface. */
	                	  if(logger.isLoggable(Level.WARNING)){
	  	                	LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "unable to get ethernet config for {0}", new Object[] {aggregateNIC.getName()});
	  	                }
	                  } 
						
						
					}
				}
				
				// If the aggregate loop throws BedrockException, this line is skipped and
				// interfaces stays null, so only aggregate addresses already added are returned.
				interfaces = EthernetInterfaces.getEthernetInterfaces();
			} 
			catch (BedrockException e) {
				logger.log(Level.SEVERE,"",e);
				
			}
			if( interfaces != null && interfaces.length > 0) {					
				for (Map<String,String> iface : interfaces) {
					if(logger.isLoggable(Level.INFO)){
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Interface = {0}", new Object[] {iface});
					}
					String enabled = iface.get("enabled");
					// Accepts "true" or "enabled" in any case; other values, or a missing key,
					// skip the interface.
					if (enabled != null && (Boolean.parseBoolean(enabled) || enabled.equalsIgnoreCase("enabled"))) {
						boolean skipPrivate = false;
						
						// Private interfaces are skipped only when the caller did not ask for
						// them.
						if(!getPrivate && isPrivate(iface)){
							skipPrivate = true;
						} 
						if(!skipPrivate){	
							String name = iface.get("name");
							String ip = iface.get("IPAddress");
							boolean isIpv6 = false; 
							
							// The IPv4 address is preferred; the IPv6 address is used only when
							// IPv4 is empty, and it is flagged for bracketing.
							if (ip == null || ip.equals("")) {						
								ip = iface.get("IPv6Address");
								isIpv6 = true;
							}
							
							
							// With neither address configured, the address is read from the OS
							// interface of the same name; the last address that is neither
							// link-local nor loopback wins.
							if (ip == null || ip.equals("")) {	
								isIpv6 = false;
								String useDHCP = iface.get("UseDHCP");
									
									
									try {
										NetworkInterface netIf = NetworkInterface.getByName(name);
										if (netIf != null && netIf.isUp()){
											List<InterfaceAddress> addresses = netIf.getInterfaceAddresses();
											for (InterfaceAddress addr : addresses){
												InetAddress inetAddr = addr.getAddress();
												
												if( ! inetAddr.isLinkLocalAddress() && ! inetAddr.isLoopbackAddress()){
													ip = inetAddr.getHostAddress();
												}
											}
										}
										
									}
									catch (Exception e) {									
										e.printStackTrace();
									}
									
							}
							if (ip != null) {
								// lastIndexOf strips the prefix length after the final slash, e.g.
								// "2001:db8::5/64" gives "2001:db8::5", which is then bracketed as
								// "[2001:db8::5]".
								int index = ip.lastIndexOf("/");
								if(index > 0) {
									ip = ip.substring(0, index);
								}
								if(isIpv6){
									ip = "[" + ip + "]"; 
								}
								
								if(logger.isLoggable(Level.INFO)){
									LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Adding IP: {0}", new Object[] {ip});
								}
								if (ip != null) {
									ips.add(ip);
								}					
							}				
						}
					}
				}
			}
		}
		
		return ips;
 	}

 	/**
 	 * Each catalog server entry is trimmed before an exact comparison; ipAddr is compared as
 	 * given.
 	 */
 	private static boolean isCatalogServerIP(String[] csArr, String ipAddr) {
 		for (String item: csArr) {
 			if (ipAddr.equals(item.trim())) {  
 				return true;
 			}
 		}
 		return false;
 	} 
 	/**
 	 * Returns one address per up interface whose name starts with eth, wlan or en and is not
 	 * listed in private.adapters, ordered by interface name. With useStaticIp set, only addresses
 	 * that appear in catalog.servers are kept.
 	 */
 	private static List<String> getLocalIPsJRE() {
 		String[] csArr = null;
 		boolean useStaticIp = false; 
 		
 		if (collectiveProperties != null && 
 			collectiveProperties.getProperty("useStaticIp") != null) {
 			
 				// Only the exact value "true", after trimming, turns on static-IP filtering.
 				useStaticIp = "true".equals(collectiveProperties.getProperty("useStaticIp").trim()); 
 		}
 		if (collectiveProperties != null && useStaticIp && collectiveProperties.getProperty("catalog.servers") != null) {
 			csArr = collectiveProperties.getProperty("catalog.servers").split(",");
 		}
 		
 		List<String> IPs = new ArrayList<String>();
 				
 	
 		String methodName = "getLocalIPsJRE"; 
 		if(logger.isLoggable(Level.INFO)){
 		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Use static IP: " + useStaticIp);
 		}
 		try {
 			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
 			if (nics.hasMoreElements()) {
 				IPs = new ArrayList<String>();

 			}
 			Map<String /*interface/nic name*/, String /*ip*/> allIPs = new HashMap<String, String>();
 			SortedSet<String> allNicName = new TreeSet<String>();
 			
 			while( nics.hasMoreElements()) {
 				NetworkInterface nic = nics.nextElement();
 				if (nic.isUp()) { // UP?
 					String nicName = nic.getName ();
 					
 					if ((! nicName.startsWith("eth") && ! nicName.startsWith("wlan") && ! nicName.startsWith("en")) || isPrivate(nicName)) { // skip non-ethernet/wireless and private interfaces
 						if(logger.isLoggable(Level.INFO)){
 							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Skipping interface with name: {0}", new Object[] {nicName});
 						}
 						continue;
 					}
 					
 					
 					List<InterfaceAddress> interfaceAddresses = nic.getInterfaceAddresses();
 					for (Iterator<InterfaceAddress> iter = interfaceAddresses.iterator(); iter.hasNext(); ) {
 						InterfaceAddress ia = iter.next(); 
						 
 						InetAddress ip = ia.getAddress();
 						String sip;
 						if (! ip.isLinkLocalAddress() && !(sip = ip.toString()).startsWith("/127") && ! sip.startsWith("/0:")) {
 							
 							//skip the static part if not specified. If specified then search the CS list.
 							if(!useStaticIp){
 								allNicName.add(nicName);
 								if (ip instanceof Inet6Address) {
 									if (allIPs.get(nicName) == null) {
 										allIPs.put(nicName, "[" + sip.substring(1) + "]");
 									}
 								} else {
 									if (ip instanceof Inet4Address) {
 										allIPs.put(nicName, sip.substring(1));
 									}
 								}
 							} else {
 								//search for the matching ip. 
 								if (isCatalogServerIP(csArr, sip.substring(1))) {
 									if(logger.isLoggable(Level.INFO)){
 										 LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Ip: {0} is the catalog server ip. Add to the ip list.", new Object[] {sip.substring(1)});
 									}
 									allNicName.add(nicName);
 									// Same per-interface preference as the non-static branch,
 									// applied only to addresses listed as catalog servers.
 									if (ip instanceof Inet6Address) {
 										if (allIPs.get(nicName) == null) {
 											allIPs.put(nicName, "[" + sip.substring(1) + "]");
 										}
 									} else {
 										if (ip instanceof Inet4Address) {
 											allIPs.put(nicName, sip.substring(1));
 										}
 									}
 								}
 							}
 						}
 					 }
 				 	}
				}

 			// The TreeSet yields interface names in sorted order, e.g. eth0 before eth1, so the
 			// list order is stable across calls.
 			Iterator<String> iter = allNicName.iterator();
 			for (; iter.hasNext(); ) {
 				String nicName = iter.next();
 				if(logger.isLoggable(Level.INFO)){
 					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Adding IP: {0}", new Object[] {nicName});
 				}
 				IPs.add(allIPs.get(nicName));
 			}
 		} 
 		catch (SocketException e) {
 			e.printStackTrace();
 		}
 		
 		// On SocketException the list collected so far, possibly empty, is returned.
 		return IPs; 
 	}
 	/**
 	 * Excludes private Bedrock interfaces. The JRE fallback filters by private.adapters in either
 	 * case.
 	 */
 	public static List<String> getLocalIPs(){
 		String methodName = "getLocalIPs";
 		List<String> localIPs = getLocalIPsFromBR(false);
 		if(localIPs == null){
 			//Get the list of ips using JRE methods.
 			localIPs = getLocalIPsJRE();
 		}
 		if (localIPs == null || localIPs.size() < 1) {
 			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "No valid IP Addresses found");
 		} else {
 			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Local valid IPs: {0}", new Object[] {localIPs});
 		}
 		
 		return localIPs;
 	}
 	/**
 	 * Same as getLocalIPs except that private Bedrock interfaces are included; the JRE fallback
 	 * behaves identically.
 	 */
 	public static List<String> getAllLocalIPs(){
 		String methodName = "getAllLocalIPs";
 		
 		List<String> localIPs = getLocalIPsFromBR(true);
 		if(localIPs == null){
 			//Get the list of ips using JRE methods.
 			localIPs = getLocalIPsJRE();
 		}
 		if (localIPs == null || localIPs.size() < 1) {
 			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "No valid IP Addresses found");
 		} else {
 			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Local valid IPs: {0}", new Object[] {localIPs});
 		}
 		
 		return localIPs;
 	}

 	
 	/**
 	 * This method looks up serverName for the catalog server whose host name matches one of the given IPs.
 	 * @param csList -- the list of catalog servers
 	 * @param localIps -- the IPs for this container
 	 * @return The name of the matching catalog server.
 	 */
 	@SuppressWarnings("rawtypes")
	public static String getlocalCatalogServerName(List<Map<String, String>> csList, List<String> localIps){
 		String serverName = null;
 		// The inner break leaves only the IP loop and the outer loop continues, so when several
 		// entries match, the last one in csList wins. localIps must be non-null whenever csList
 		// is.
 		if(csList != null){
	 		for (Map<String, String> cs: csList) {
	 			
	 			for(String ip: localIps){
	 				if (cs.get("hostName").equals(ip)) {
	 					serverName = cs.get("serverName");
	 					break;
	 				}
	 			}
	 		}
 		}
 		
 		return serverName;
 	}
 	
 	
	/**
	 * This method looks up the catalog server whose host name matches one of the given IPs.
	 * @param csList -- the list of catalog servers
	 * @param localIps -- the IPs for this container
	 * @return the matching catalog server in the form of a map.
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, String> getlocalCatalogServer(List<Map<String, String>> csList, List<String> localIps) {
		Map<String, String> localCSInfo = null;
		// Same scan as the serverName variant: the last matching entry is returned as the whole
		// map, and null is returned when nothing matches.
		if (csList != null) {
			for (Map<String, String> cs: csList) {
				
				for(String ip: localIps){
					if (cs.get("hostName").equals(ip)) {
						localCSInfo = cs;
						break;
					}
				}
			}
		}
		
		return localCSInfo;
	}
	
	/**
	 * This method looks up serverName for the catalog server on the local machine. If there is no catalog server 
	 * that is in the local machine, the serverName of the first item of the list of catalog servers is returned.
	 * @param csList -- the list of catalog servers
	 * @return a string that is the name of the closest catalog server.
	 */
	public static String getClosestCatalogServerName(List<Map<String, String>> csList) {
		// Requires a non-empty csList when no local match is found, because the fallback reads
		// element 0.
		String serverName = getlocalCatalogServerName(csList);
			
		if (serverName == null) {
			/* If there is no match, default to the first one in the catalog server list */
			serverName = csList.get(0).get("serverName");
		}
		return serverName;
	}
 	
	/**
	 * Scans live interfaces directly rather than using getLocalIPs, so no name or private
	 * filtering applies and loopback addresses can match too. It returns the first match found and
	 * null on SocketException.
	 */
	public static String getlocalCatalogServerName(List<Map<String, String>> csList){
 		String serverName = null;
 		if(csList != null){
			Enumeration<NetworkInterface> nics;
			NetworkInterface nic;
			try {
				nics = NetworkInterface.getNetworkInterfaces();
				// The serverName check stops the interface scan at the first match.
				while( nics.hasMoreElements() && serverName == null) {
		 			nic = nics.nextElement();
		 			if (nic.isUp()) { // UP?
			 			List<InterfaceAddress> interfaceAddresses = nic.getInterfaceAddresses();
			 			for (Iterator<InterfaceAddress> iter2 = interfaceAddresses.iterator(); iter2.hasNext(); ) {
			 				InterfaceAddress ia = iter2.next(); 
			 				InetAddress ip = ia.getAddress();
			 				for (Map<String, String> cs: csList) {
			 					// IPv6 host names are bracketed, as everywhere in this class.
			 					if (cs.get("hostName").equals(ip instanceof Inet6Address ? "[" + ip.toString().substring(1) + "]" : ip.toString().substring(1))) {
			 						serverName = cs.get("serverName");
			 						break;
			 					}
			 				}
			 				// Leaves the address loop too, so the first matching address decides
			 				// the result.
			 				if (serverName != null) break;
			 			}
		 			}
	 			}
			} catch (SocketException e) {
				e.printStackTrace();
			}
 		}
 		
 		return serverName;
 	}
	public static boolean autoStart(){
		// The key must hold a Boolean; a missing value fails when it is unboxed.
		return (Boolean)GlobalContext.zget("/config/wxs/autostart");
	}
	/**
	 * Method checks if current appliance is a virtual appliance by checking for the
	 * file /etc/bedrock/xc10.virtual in the root fs
	 * @return true if the file exists
	 */
	public static boolean isVirtualAppliance(){
		// Only the file's existence is checked; any exception, such as a security denial, reports
		// false.
		try{
			File file = new File("/etc/bedrock/xc10.virtual");
			return file.exists();
		}catch(Exception e){
			return false;
		}
	}
	
	public static String getGridName(String gridDesc) {
		
		// gridDesc is appended without a separator, e.g. "Foo" reads "/config/zoneGridNameFoo";
		// /config/name is used when that key is absent.
		String gridName = (String) GlobalContext.zget("/config/zoneGridName" + gridDesc, null);
		if(gridName == null){
			gridName  = (String) GlobalContext.zget("/config/name");
		}

		return gridName;
	}
	
	public static String getMapSetName() {
		// Falls back to "mapSet" when no name is configured.
		return (String) GlobalContext.zget("/config/mapSetName", "mapSet");
	}

	public static boolean useScripts(){
		// Like autoStart, this needs a Boolean at the key, since unboxing a missing value fails.
		return (Boolean)GlobalContext.zget("/config/wxs/tasks/useScripts");
	}
	
	public static String getWXSIntallDir(){
		return (String) GlobalContext.zget("/config/wxs/installDir");
	}
	
	/**
	 * Get the information for this catalog server.
	 * @throws CliException 
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getCatalogServerInfo(String catalogName) throws CliException {
		/* Fetch all the catalog servers */
		Map<String, String> myCSI = null;
		// A missing list is a hard error; the log entries are labelled with the method name
		// "runTask".
		List<Map<String, String>> csList  = getCatalogServers();
		if (csList == null) {
			String msg = "/config/wxs/catalogServers not found in configuration";
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", msg);
			throw new CliException(msg);
		}
		for (Map<String, String> cs: csList) {
			// Exact serverName match, and the first match wins; an unknown name throws with the
			// whole list in the message.
			if (cs.get("serverName").equals(catalogName)) {
				myCSI = cs;
				break;
			}
		}
		if (myCSI == null) {
			String msg = "Catalog Server with name \"" + catalogName + "\" not found in " + "/config" + "/wxs/catalogServers" +
			" current configuration is " + csList;
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", msg);
			throw new CliException(msg);
		}
		
		return myCSI;
	}
	
	@SuppressWarnings("unchecked")
	public static List<String> getServerClasspath() {
		
		// Returned as stored; null when no classpath entries are configured.
		return (List<String>)GlobalContext.zget("/config/wxs/classpathEntries");
	}
	
	public static String getEndorsedDirectory() {
		
		// Plain read of the configured endorsed directories value; null when unset.
		return (String)GlobalContext.zget("/config/wxs/endorsedDirs");
	}
}
