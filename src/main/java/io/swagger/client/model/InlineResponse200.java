package io.swagger.client.model;

public class InlineResponse200 {}
