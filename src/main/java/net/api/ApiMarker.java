package net.api;

/**
 * 用于请求的标识，请求接口必须实现此接口
 */
public interface ApiMarker {}
