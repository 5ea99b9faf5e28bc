/*
 * The native methods of com.welrator.libusb.peer.LibUsbPeer, over libusb 0.1.
 * The Java objects are created through the functions that GenerateStub writes.
 */
#include <stdint.h>
#include <stdlib.h>
#include <usb.h>

#include "com_welrator_libusb_peer_LibUsbPeer.h"
#include "UsbBusPeer.h"
#include "UsbDevicePeer.h"
#include "UsbDeviceDescriptor.h"
#include "UsbConfigDescriptorPeer.h"
#include "UsbInterfacePeer.h"
#include "UsbInterfaceDescriptorPeer.h"
#include "UsbEndpointDescriptorPeer.h"
#include "UsbHidDescriptorPeer.h"
#include "UsbRawDescriptorPeer.h"

JNIEXPORT void JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_setDebugLevel( JNIEnv* env, jclass cls, jint level )
{
	usb_set_debug( level );
}

JNIEXPORT void JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_init( JNIEnv* env, jclass cls )
{
	usb_init();
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_findBusses( JNIEnv* env, jclass cls )
{
	return usb_find_busses();
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_findDevices( JNIEnv* env, jclass cls )
{
	return usb_find_devices();
}

/*
 * Splits extra bytes into descriptors by their length bytes: a HID descriptor becomes a
 * UsbHidDescriptorPeer, any other a UsbRawDescriptorPeer; each is handed to add.
 */
static void addExtra( JNIEnv* env, jobject obj, unsigned char *extra, int len, void (*add)( JNIEnv* env, jobject obj, jobject p0 ) )
{
	jbyteArray data;

	(*env)->PushLocalFrame( env, 16 );
	while (len >= 2 && extra[0] >= 2 && extra[0] <= len) {
		if (extra[1] == USB_DT_HID && extra[0] >= 6)
			add( env, obj, new_UsbHidDescriptorPeerSBB( env, extra[2] | (extra[3] << 8), extra[4], extra[5] ) );
		else {
			data = (*env)->NewByteArray( env, extra[0] );
			(*env)->SetByteArrayRegion( env, data, 0, extra[0], (jbyte*)extra );
			add( env, obj, new_UsbRawDescriptorPeerBA( env, extra[1], data ) );
		}
		len -= extra[0];
		extra += extra[0];
	}
	(*env)->PopLocalFrame( env, NULL );
}

static jobject newAltSetting( JNIEnv* env, struct usb_interface_descriptor *alt )
{
	struct usb_endpoint_descriptor *ep;
	jobject result, endpoint;
	int i;

	(*env)->PushLocalFrame( env, 16 );
	result = new_UsbInterfaceDescriptorPeerBBBBBB( env, alt->bInterfaceNumber, alt->bAlternateSetting, alt->bInterfaceClass,
		alt->bInterfaceSubClass, alt->bInterfaceProtocol, alt->iInterface );
	for (i = 0; i < alt->bNumEndpoints; i++) {
		ep = &alt->endpoint[i];
		endpoint = new_UsbEndpointDescriptorPeerBBSBBB( env, ep->bEndpointAddress, ep->bmAttributes, ep->wMaxPacketSize,
			ep->bInterval, ep->bRefresh, ep->bSynchAddress );
		addExtra( env, endpoint, ep->extra, ep->extralen, UsbEndpointDescriptorPeer_addExtraDescriptorO );
		UsbInterfaceDescriptorPeer_addEndpointO( env, result, endpoint );
	}
	addExtra( env, result, alt->extra, alt->extralen, UsbInterfaceDescriptorPeer_addExtraDescriptorO );
	return (*env)->PopLocalFrame( env, result );
}

static jobject newConfig( JNIEnv* env, struct usb_config_descriptor *config )
{
	jobject result, iface;
	int i, j;

	(*env)->PushLocalFrame( env, 16 );
	result = new_UsbConfigDescriptorPeerBBBB( env, config->bConfigurationValue, config->iConfiguration, config->bmAttributes,
		config->MaxPower );
	for (i = 0; i < config->bNumInterfaces; i++) {
		iface = new_UsbInterfacePeer( env );
		for (j = 0; j < config->interface[i].num_altsetting; j++)
			UsbInterfacePeer_addAltSettingO( env, iface, newAltSetting( env, &config->interface[i].altsetting[j] ) );
		UsbConfigDescriptorPeer_addInterfaceO( env, result, iface );
	}
	addExtra( env, result, config->extra, config->extralen, UsbConfigDescriptorPeer_addExtraDescriptorO );
	return (*env)->PopLocalFrame( env, result );
}

/* The device's handle is its struct usb_device, which open() is handed back. */
static jobject newDevice( JNIEnv* env, struct usb_device *dev )
{
	struct usb_device_descriptor *d = &dev->descriptor;
	jobject result, descr;
	int i;

	(*env)->PushLocalFrame( env, 16 );
	descr = new_UsbDeviceDescriptorSBBBBSSSBBB( env, d->bcdUSB, d->bDeviceClass, d->bDeviceSubClass, d->bDeviceProtocol,
		d->bMaxPacketSize0, d->idVendor, d->idProduct, d->bcdDevice, d->iManufacturer, d->iProduct, d->iSerialNumber );
	result = new_UsbDevicePeerLIOO( env, (jlong)(intptr_t)dev, dev->devnum, (*env)->NewStringUTF( env, dev->filename ), descr );
	for (i = 0; dev->config && i < d->bNumConfigurations; i++)
		UsbDevicePeer_addConfigO( env, result, newConfig( env, &dev->config[i] ) );
	return (*env)->PopLocalFrame( env, result );
}

/* A bus's children and root device are the same Java objects as its devices. */
static jobject newBus( JNIEnv* env, struct usb_bus *bus )
{
	struct usb_device *dev, **devs;
	jobject result, *objs;
	int n = 0, i, j, k;

	for (dev = bus->devices; dev; dev = dev->next)
		n++;
	devs = malloc( n * sizeof(*devs) );
	objs = malloc( n * sizeof(*objs) );
	(*env)->PushLocalFrame( env, n + 16 );
	result = new_UsbBusPeerOL( env, (*env)->NewStringUTF( env, bus->dirname ), bus->location );
	for (i = 0, dev = bus->devices; dev; dev = dev->next, i++) {
		devs[i] = dev;
		objs[i] = newDevice( env, dev );
		UsbBusPeer_addDeviceO( env, result, objs[i] );
	}
	for (i = 0; i < n; i++) {
		if (devs[i] == bus->root_dev)
			UsbBusPeer_setRootDeviceO( env, result, objs[i] );
		for (j = 0; j < devs[i]->num_children; j++)
			for (k = 0; k < n; k++)
				if (devs[k] == devs[i]->children[j])
					UsbDevicePeer_addChildrenO( env, objs[i], objs[k] );
	}
	free( devs );
	free( objs );
	return (*env)->PopLocalFrame( env, result );
}

JNIEXPORT jobjectArray JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_getBusses( JNIEnv* env, jclass cls )
{
	struct usb_bus *bus;
	jobjectArray result;
	jobject obj;
	int n = 0;

	for (bus = usb_get_busses(); bus; bus = bus->next)
		n++;
	result = newArray_UsbBusPeer( env, n );
	for (n = 0, bus = usb_get_busses(); bus; bus = bus->next, n++) {
		obj = newBus( env, bus );
		(*env)->SetObjectArrayElement( env, result, n, obj );
		(*env)->DeleteLocalRef( env, obj );
	}
	return result;
}

#define HANDLE(h) ((usb_dev_handle*)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_open( JNIEnv* env, jclass cls, jlong location )
{
	return (jlong)(intptr_t)usb_open( (struct usb_device*)(intptr_t)location );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_close( JNIEnv* env, jclass cls, jlong handle )
{
	return usb_close( HANDLE( handle ) );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_reset( JNIEnv* env, jclass cls, jlong handle )
{
	return usb_reset( HANDLE( handle ) );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_setConfiguration( JNIEnv* env, jclass cls, jlong handle, jint configuration )
{
	return usb_set_configuration( HANDLE( handle ), configuration );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_claimInterface( JNIEnv* env, jclass cls, jlong handle, jint interf )
{
	return usb_claim_interface( HANDLE( handle ), interf );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_releaseInterface( JNIEnv* env, jclass cls, jlong handle, jint interf )
{
	return usb_release_interface( HANDLE( handle ), interf );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_setAltInterface( JNIEnv* env, jclass cls, jlong handle, jint alternate )
{
	return usb_set_altinterface( HANDLE( handle ), alternate );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_getStringSimple( JNIEnv* env, jclass cls, jlong handle, jint index, jbyteArray buffer, jint offset, jint size )
{
	jbyte *bytes = (*env)->GetByteArrayElements( env, buffer, NULL );
	jint result = usb_get_string_simple( HANDLE( handle ), index, (char*)bytes + offset, size );

	(*env)->ReleaseByteArrayElements( env, buffer, bytes, 0 );
	return result;
}

typedef int (*transfer_fn)( usb_dev_handle *dev, int ep, char *bytes, int size, int timeout );

/* One transfer on the bytes from offset; mode JNI_ABORT leaves the Java array as it was. */
static jint transfer( JNIEnv* env, transfer_fn fn, jlong handle, jint endpoint, jbyteArray buffer, jint offset, jint size, jint timeout, jint mode )
{
	jbyte *bytes = (*env)->GetByteArrayElements( env, buffer, NULL );
	jint result = fn( HANDLE( handle ), endpoint, (char*)bytes + offset, size, timeout );

	(*env)->ReleaseByteArrayElements( env, buffer, bytes, mode );
	return result;
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_bulkWrite( JNIEnv* env, jclass cls, jlong handle, jint endpoint, jbyteArray bytes, jint offset, jint size, jint timeout )
{
	return transfer( env, (transfer_fn)usb_bulk_write, handle, endpoint, bytes, offset, size, timeout, JNI_ABORT );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_bulkRead( JNIEnv* env, jclass cls, jlong handle, jint endpoint, jbyteArray bytes, jint offset, jint size, jint timeout )
{
	return transfer( env, usb_bulk_read, handle, endpoint, bytes, offset, size, timeout, 0 );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_interruptWrite( JNIEnv* env, jclass cls, jlong handle, jint endpoint, jbyteArray bytes, jint offset, jint size, jint timeout )
{
	return transfer( env, (transfer_fn)usb_interrupt_write, handle, endpoint, bytes, offset, size, timeout, JNI_ABORT );
}

JNIEXPORT jint JNICALL Java_com_welrator_libusb_peer_LibUsbPeer_interruptRead( JNIEnv* env, jclass cls, jlong handle, jint endpoint, jbyteArray bytes, jint offset, jint size, jint timeout )
{
	return transfer( env, usb_interrupt_read, handle, endpoint, bytes, offset, size, timeout, 0 );
}
