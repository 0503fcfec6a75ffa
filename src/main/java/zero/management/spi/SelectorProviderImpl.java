/*
 * A SelectorProvider that hands every channel and selector request to a primary provider, except
 * inherited channels, which come from InheritedChannelsImpl when its native library loaded. The
 * static block loads that library only when DaemonManager reports recycle support, and leaves
 * inheritedChannelsImpl null if anything goes wrong, so inherited-channel calls fall back to the
 * primary provider. The primary provider is picked lazily on first use: the first installed
 * SelectorProvider service that is not a SelectorProviderImpl, or else the JDK default provider.
 * inheritedChannels returns either the standard and secondary channels or a single fallback
 * channel.
 */
package zero.management.spi;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ProtocolFamily;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.nio.ch.DefaultSelectorProvider;

import zero.core.DaemonManager;
import zero.core.logging.LogHelper;

public class SelectorProviderImpl extends SelectorProvider {
    private static final String CLASS_NAME = SelectorProviderImpl.class.getName();
    private static final Logger logger =
        Logger.getLogger(CLASS_NAME,
                         "zero.management.spi.resources.messages");

    
    /**
     * Stays null when recycle is not supported or loading failed; inheritedChannel and
     * inheritedChannels test it to choose where channels come from.
     */
    private static InheritedChannelsImpl inheritedChannelsImpl = null;
    
    /**
     * Filled on the first call to getPrimaryProvider rather than in the constructor, then reused
     * by every later call.
     */
    private SelectorProvider primaryProvider;
    
    // The native inherited channels are only used when running under recycle
    static {
        if (DaemonManager.isRecycleSupported()){
            try{
                // Logging the library path at FINE shows where System.loadLibrary will search for
                // the native library.
                String libPath = System.getProperty("java.library.path");
                if (logger.isLoggable(Level.FINE)){
                    LogHelper.log(logger, Level.FINE, CLASS_NAME,
                            "SelectorProviderImpl",
                            "java.library.path = " + libPath); 
                }
                // This loads the native library, checks for sun.nio.ch.ServerSocketChannelImpl and
                // reads the descriptor numbers from the environment. An UnsatisfiedLinkError or
                // any other Throwable is caught and logged at INFO, so class initialisation still
                // succeeds with inheritedChannelsImpl left null.
                inheritedChannelsImpl = InheritedChannelsImpl.getInheritedChannelsImpl();
            } catch(Throwable er){
                if (logger.isLoggable(Level.INFO)){
                    LogHelper.log(logger, Level.INFO, CLASS_NAME,
                            "SelectorProviderImpl:static constructor",
                            "NATIVE_CHANNELS_LIBRARY_NOT_AVAILABLE", er, er);
                }    
            } 
        } else { 
            if (logger.isLoggable(Level.FINE)){
                LogHelper.log(logger, Level.FINE, CLASS_NAME,
                        "SelectorProviderImpl:static constructor",
                        "Not loading inherited channel provider -- not running " + 
                        "under recycle environment"); 
            }
        }
    }

    
    public SelectorProviderImpl() {
        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME,
                    "SelectorProviderImpl",
                    "Constructor:  SelectorProviderImpl:  Selector provider successfully installed");
        }
    
    }

    
	/**
	 * Runs setupPrimaryProvider only while primaryProvider is null, so the service lookup happens
	 * once and its result is then cached.
	 */
	private SelectorProvider getPrimaryProvider(){
		if (primaryProvider == null){
			setupPrimaryProvider();
		}
		return primaryProvider;
	}

	private void setupPrimaryProvider(){
		if (logger.isLoggable(Level.FINER)){
			LogHelper.log(logger, Level.FINER, CLASS_NAME,
					"setupPrimaryProvider",
					"setting up the primary provider to be used by Zero's SelectorProvider");
		}
		// Installed services are tried first; the JDK default provider is used only when no
		// provider other than this class is found.
		primaryProvider = loadPrimaryProviderAsService();
		if (primaryProvider == null){
			if (logger.isLoggable(Level.FINER)){
				LogHelper.log(logger, Level.FINER, CLASS_NAME,
						"setupPrimaryProvider", 
						"could not find another installed provider, using sun.nio.ch.DefaultSelectorProvider");
			}

			primaryProvider = DefaultSelectorProvider.get();
		}
	}

	private SelectorProvider loadPrimaryProviderAsService(){
        Iterator<SelectorProvider> i = getIterationOfProviderServices();

        // The loop stops at the first non-null result; a null iterator, or one holding only
        // SelectorProviderImpl instances, leaves result null.
        SelectorProvider result = null;
        // take the first installed provider that is not this one
        while ((i != null) && (i.hasNext()) && result == null){
            result = i.next();
            // Skipping instances of this class stops it delegating to itself, which would recurse
            // endlessly through getPrimaryProvider.
            if (result instanceof SelectorProviderImpl){
                result = null;
            }
        }

		if (logger.isLoggable(Level.FINER)){
			LogHelper.log(logger, Level.FINER, CLASS_NAME,
					"loadPrimaryProviderAsService",
					"search for primary provider to use resulted in the following: "
					+ result);
		}

		return result;
	}

	
	/**
	 * Both lookups use the system class loader and are made through reflection.
	 * java.util.ServiceLoader is tried first, then sun.misc.Service. The method returns null if
	 * neither class can be found or called.
	 */
	private Iterator<SelectorProvider> getIterationOfProviderServices(){
	    Iterator<SelectorProvider> result = null;

	    ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

        // try java 1.6 way first
        try {
            // get java.util.ServiceLoader (java 1.6 way)
            Class<?> serviceLoader = Class.forName("java.util.ServiceLoader");
	
            if (logger.isLoggable(Level.FINER)){
	            LogHelper.log(logger, Level.FINER, CLASS_NAME,
	                    "getIterationOfProviderServices",
	                    "Java 1.6 ServiceLoader being used to load providers"); 
            }
            
            // java.util.ServiceLoader.load(Class,ClassLoader) -- method of interest            
            Method loadMethod = 
                serviceLoader.getDeclaredMethod("load", Class.class,
                                                ClassLoader.class);
            // invoking java.util.ServiceLoader.load(Class,ClassLoader)
            Object aServiceLoader =
                loadMethod.invoke(null, SelectorProvider.class,
                                  systemClassLoader);
            // java.util.ServiceLoader.iterator()
            Method getIterator = serviceLoader.getDeclaredMethod("iterator");
            
            // Invoking ServiceLoader.iterator()    
            result = 
                (Iterator<SelectorProvider>)getIterator.invoke(aServiceLoader);
            // Returning here means sun.misc.Service is only tried when the ServiceLoader lookup
            // threw one of the reflection exceptions below.
            return result;
        } catch (ClassNotFoundException e) {
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

	    // okay try java 1.5 way then
        try {
            // get sun.misc.Service (java 1.5 way)
            Class<?> serviceLoader = Class.forName("sun.misc.Service");
  
            if (logger.isLoggable(Level.FINER)){
                LogHelper.log(logger, Level.FINER, CLASS_NAME,
                        "getIterationOfProviderServices",
                        "Java 1.5 sun.misc.Service being used to load providers"); 
            }
            
            // sun.misc.Service.providers(Class,ClassLoader) -- method of interest            
            Method providerMethod = 
                serviceLoader.getDeclaredMethod("providers", Class.class,
                                                ClassLoader.class);
            // invoking sun.misc.Service.providers(Class,ClassLoader)
            result = 
                (Iterator<SelectorProvider>)providerMethod.invoke(null, 
                                                                  SelectorProvider.class,
                                                                  systemClassLoader);  
			// The empty catch blocks below send any reflection failure to the final null return.
			return result;
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME,
                    "getIterationOfProviderServices",
                    "No Iterations of SelectorProviders could be found"); 
        }
        // result is still null at this point, because both successful paths return early.
        return result;

	}
	
    /**
     * Each open method forwards unchanged to the primary provider, so the primary provider is
     * resolved on whichever call comes first.
     */
    @Override
    public DatagramChannel openDatagramChannel() throws IOException {
        return getPrimaryProvider().openDatagramChannel();
    }


    @Override
    public DatagramChannel openDatagramChannel(ProtocolFamily family) throws IOException {
        return getPrimaryProvider().openDatagramChannel(family);
    }


    @Override
    public Pipe openPipe() throws IOException {
        return getPrimaryProvider().openPipe();
    }


    @Override
    public AbstractSelector openSelector() throws IOException {
        return getPrimaryProvider().openSelector();
    }


    @Override
    public ServerSocketChannel openServerSocketChannel() throws IOException {
        return getPrimaryProvider().openServerSocketChannel();
    }


    @Override
    public SocketChannel openSocketChannel() throws IOException {
        return getPrimaryProvider().openSocketChannel();
    }


    /**
     * Uses the channel built from the standard environment-supplied descriptor when the native
     * library loaded; otherwise it returns whatever the primary provider reports, which may be
     * null.
     */
    @Override
    public Channel inheritedChannel() throws IOException {
        Channel result;
        if (inheritedChannelsImpl != null)
            result = inheritedChannelsImpl.inheritedChannel();
        else
            result = getPrimaryProvider().inheritedChannel();
        return result;
    }


    /**
     * Not part of SelectorProvider, so callers must check the array length. With the native
     * library it holds two entries, standard then secondary descriptor; without it, one entry from
     * the primary provider.
     */
    public Channel[] inheritedChannels() throws IOException {
        Channel result[];

        if (inheritedChannelsImpl != null)
            result = inheritedChannelsImpl.inheritedChannels();
        else{
            // A one-element array tells callers that no secondary channel is available without the
            // native library.
            result = new Channel[1];
            result[0] = getPrimaryProvider().inheritedChannel();
        }
        return result;
    }
	
}
